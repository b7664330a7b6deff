/*
 * Callback that receives progress percentages and a separate completion signal.
 */
package com.obvilio.util;

public interface ProgressListener {

    void onProgress(int percentage);

    void onDone();
}
