/*
 * Builds a fresh player from the sound resource on every play and closes it on every stop, so only
 * the sound that is playing holds media resources. Loading only records the names.
 */
package com.obvilio.resource;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class StreamSoundPlayer extends SoundPlayer {
    StreamSoundPlayer(int count) {
        this.count = count;
        this.currentIndex = -1;
        this.players = new Player[count];
    }

    /**
     * No players are created here, so a missing resource shows up only when play is called.
     */
    protected final boolean loadSounds(String[] sound) {
        this.sourceNames = sound;
        this.loaded = false;
        return true;
    }

    /**
     * Stops the current sound, then opens, realizes and prefetches a new player and starts it at
     * the stored volume. On any failure the half-built player is closed and its slot cleared, and
     * currentIndex stays at -1.
     */
    public final void play(int index, int loop) {
        if (this.volume <= 0) {
            return;
        }
        if (this.currentIndex >= 0) {
            stop2();
        }
        try {
            InputStream is = openStream(index);
            // The MIME type is chosen by the same substring order as in PreloadSoundPlayer.
            this.players[index] = Manager.createPlayer(is, this.sourceNames[index].indexOf(".mid") >= 0 ? "audio/midi" : this.sourceNames[index].indexOf(".wav") >= 0 ? "audio/x-wav" : this.sourceNames[index].indexOf(".amr") >= 0 ? "audio/amr" : this.sourceNames[index].indexOf(".mp3") >= 0 ? "audio/mpeg" : "audio/unknow");
            this.players[index].realize();
            this.players[index].prefetch();
            VolumeControl volCont = (VolumeControl) ((Controllable) this.players[index]).getControl("VolumeControl");
            if (volCont != null) {
                volCont.setLevel(this.volume);
            }
            this.players[index].setLoopCount(loop);
            this.players[index].start();
            this.currentIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
            if (index >= 0 && index < this.players.length && this.players[index] != null) {
                this.players[index].close();
                this.players[index] = null;
            }
        }
    }

    /**
     * Stops the player, waits until it leaves STARTED, then deallocates and closes it and nulls
     * its slot, so the next play must open the resource again.
     */
    public final void stop2() {
        try {
            if (isPlaying()) {
                this.players[this.currentIndex].stop();
                while (this.players[this.currentIndex].getState() == 400) {
                    System.out.println("wait..");
                }
            }
            if (this.currentIndex >= 0 && this.players[this.currentIndex] != null) {
                this.players[this.currentIndex].deallocate();
                this.players[this.currentIndex].close();
                this.players[this.currentIndex] = null;
            }
            this.currentIndex = -1;
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }
}
