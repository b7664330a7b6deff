/*
 * Creates and realizes a player for every sound name up front, then reuses those players for each
 * play and stop without rebuilding them. The subclasses change how play and stop treat the
 * prefetched state. At most one slot plays at a time, and a currentIndex of -1 means none is
 * playing.
 */
package com.obvilio.resource;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class PreloadSoundPlayer extends SoundPlayer {
    /**
     * count fixes the number of slots, and sound names beyond it are never loaded.
     */
    PreloadSoundPlayer(int count) {
        this.count = count;
        this.currentIndex = -1;
        this.players = new Player[count];
    }

    /**
     * Loads the slots in order from the class's resources. The first failure prints the trace and
     * returns false, leaving that slot and all later ones null.
     */
    protected boolean loadSounds(String[] sound) {
        this.loaded = false;
        this.sourceNames = sound;
        int i = 0;
        while (true) {
            try {
                int current = i;
                if (current < this.count) {
                    InputStream is = openStream(current);
                    // The MIME type comes from a substring match, checked in the order .mid, .wav,
                    // .amr, .mp3. So "theme.mid" maps to audio/midi, and a name that matches none
                    // of them gets the fallback string.
                    this.players[current] = Manager.createPlayer(is, this.sourceNames[current].indexOf(".mid") >= 0 ? "audio/midi" : this.sourceNames[current].indexOf(".wav") >= 0 ? "audio/x-wav" : this.sourceNames[current].indexOf(".amr") >= 0 ? "audio/amr" : this.sourceNames[current].indexOf(".mp3") >= 0 ? "audio/mpeg" : "audio/unknow");
                    this.players[current].realize();
                    i = current + 1;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns at once while the volume is zero or below. Otherwise it stops any current slot,
     * applies the stored volume if the player offers a VolumeControl, and starts with the given
     * loop count, where -1 loops forever.
     */
    public void play(int index, int loop) {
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
            this.players[index].setLoopCount(loop);
            this.players[index].start();
            this.currentIndex = index;
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }

    /**
     * Stops the player and waits until it leaves STARTED (400), but keeps it realized so a later
     * play can start it again. currentIndex is cleared even when nothing was playing.
     */
    public void stop2() {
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
