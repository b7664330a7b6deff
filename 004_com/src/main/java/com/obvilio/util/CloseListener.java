/*
 * Callback that receives an int result once a dialog is closed.
 */
package com.obvilio.util;

public interface CloseListener {

    void onClosed(int result);
}
