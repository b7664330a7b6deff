/*
 * Reuses the preloaded players but rewinds each one to the start before playing, because stopping
 * leaves a player paused where it was. It prefetches before seeking and carries on if a player
 * cannot seek.
 */
package com.obvilio.resource;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class RewindSoundPlayer extends PreloadSoundPlayer {
    RewindSoundPlayer(int count) {
        super(count);
    }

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
            // The player is prefetched before setMediaTime. If the seek fails, the failure is
            // ignored and playback starts from wherever the player stood.
            this.players[index].prefetch();
            try {
                this.players[index].setMediaTime(0);
            } catch (Exception e) {
            }
            this.players[index].setLoopCount(loop);
            this.players[index].start();
            this.currentIndex = index;
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }

    /**
     * Stops without deallocating, which is why play has to rewind.
     */
    public final void stop2() {
        try {
            if (isPlaying()) {
                this.players[this.currentIndex].stop();
                while (this.players[this.currentIndex].getState() == 400) {
                    System.out.println("wait..");
                }
            }
            this.currentIndex = -1;
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }
}
