/*
 * Plays preloaded sounds like its parent but frees media resources between uses. Each play
 * prefetches the player before starting it, and each stop deallocates it back to the realized
 * state. Only one sound is active at a time, tracked by currentIndex.
 */
package com.obvilio.resource;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

class PrefetchSoundPlayer extends PreloadSoundPlayer {
    PrefetchSoundPlayer(int count) {
        super(count);
    }

    /**
     * The prefetch is needed because stop2 deallocates the player. When the volume is zero or
     * below, the method returns before touching any player.
     */
    public final void play(int index, int loop) {
        try {
            if (this.volume <= 0) {
                return;
            }
            if (this.currentIndex >= 0) {
                stop2();
            }
            VolumeControl volCont = (VolumeControl) ((Controllable) this.players[index]).getControl("VolumeControl");
            if (volCont != null) {
                volCont.setLevel(this.volume);
            }
            this.players[index].prefetch();
            this.players[index].setLoopCount(loop);
            this.players[index].start();
            this.currentIndex = index;
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }

    public final void stop2() {
        try {
            if (isPlaying()) {
                this.players[this.currentIndex].stop();
                // Busy-waits while the player still reports the STARTED state (400).
                while (this.players[this.currentIndex].getState() == 400) {
                    System.out.println("wait..");
                }
            }
            if (this.currentIndex >= 0 && this.players[this.currentIndex] != null) {
                // Deallocating frees the prefetched media, so the next play prefetches again.
                this.players[this.currentIndex].deallocate();
            }
            this.currentIndex = -1;
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }
}
