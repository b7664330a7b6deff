/*
 * Adds nothing to PrefetchSoundPlayer; its constructor only passes on the slot count.
 */
package com.obvilio.resource;

final class QuickSoundPlayer extends PrefetchSoundPlayer {
    QuickSoundPlayer(int count) {
        super(count);
    }
}
