/*
 * Adds nothing to StreamSoundPlayer; its constructor only passes on the slot count.
 */
package com.obvilio.resource;

final class StreamLoopSoundPlayer extends StreamSoundPlayer {
    StreamLoopSoundPlayer(int count) {
        super(count);
    }
}
