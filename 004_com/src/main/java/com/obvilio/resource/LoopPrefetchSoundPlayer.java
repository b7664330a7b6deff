/*
 * Adds nothing to PrefetchSoundPlayer; its constructor only passes on the slot count.
 */
package com.obvilio.resource;

final class LoopPrefetchSoundPlayer extends PrefetchSoundPlayer {
    LoopPrefetchSoundPlayer(int count) {
        super(count);
    }
}
