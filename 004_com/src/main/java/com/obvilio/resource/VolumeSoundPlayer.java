/*
 * Adds nothing to PrefetchSoundPlayer; its constructor only passes on the slot count.
 */
package com.obvilio.resource;

final class VolumeSoundPlayer extends PrefetchSoundPlayer {
    VolumeSoundPlayer(int count) {
        super(count);
    }
}
