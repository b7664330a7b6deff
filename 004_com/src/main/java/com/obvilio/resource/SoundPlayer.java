/*
 * Base class of the sound players. create picks a subclass by number and loads the sound names at
 * once, and each subclass decides when players are built, prefetched and released. The shared
 * state is the player array, indexed like the names, the slot now playing (-1 for none), and a
 * volume level. That level both gates play and is applied when a sound starts, and setEnabled
 * switches sound on or off by changing it.
 */
package com.obvilio.resource;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer {
    protected boolean loaded;
    protected int count;
    protected String[] sourceNames;
    /**
     * VolumeControl level from 0 to 100. At zero or below, every play returns without starting.
     */
    protected int volume = 80;
    /**
     * The slot currently started, or -1 when none is.
     */
    protected int currentIndex;
    protected Player[] players;

    protected abstract boolean loadSounds(String[] names);

    public abstract void play(int index, int loop);

    public abstract void stop2();

    /**
     * Types 0 to 7 map to the subclasses here. Any other value leaves soundPlayer null, and the
     * loadSounds call then throws.
     */
    public static final SoundPlayer create(int type, String[] sounds) {
        SoundPlayer soundPlayer = null;
        switch (type) {
            case 0:
                soundPlayer = new PreloadSoundPlayer(sounds.length);
                break;
            case 1:
                soundPlayer = new StreamSoundPlayer(sounds.length);
                break;
            case 2:
                soundPlayer = new PrefetchSoundPlayer(sounds.length);
                break;
            case 3:
                soundPlayer = new StreamLoopSoundPlayer(sounds.length);
                break;
            case 4:
                soundPlayer = new LoopPrefetchSoundPlayer(sounds.length);
                break;
            case 5:
                soundPlayer = new VolumeSoundPlayer(sounds.length);
                break;
            case 6:
                soundPlayer = new QuickSoundPlayer(sounds.length);
                break;
            case 7:
                soundPlayer = new RewindSoundPlayer(sounds.length);
                break;
        }
        soundPlayer.loadSounds(sounds);
        return soundPlayer;
    }

    /**
     * Names are looked up relative to this class's package unless they begin with a slash. Returns
     * null when the resource is missing or the lookup throws.
     */
    protected final InputStream openStream(int index) {
        InputStream ret = null;
        try {
            ret = getClass().getResourceAsStream(new StringBuffer(this.sourceNames[index]).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stores the level for later plays and applies it at once to a player that has started.
     */
    private void setVolume(int vol) {
        this.volume = vol;
        if (isPlaying()) {
            VolumeControl volCont = (VolumeControl) ((Controllable) this.players[this.currentIndex]).getControl("VolumeControl");
            if (volCont != null) {
                volCont.setLevel(this.volume);
            }
        }
    }

    /**
     * Playing means a slot is selected, its player exists, and that player is in the STARTED state
     * (400).
     */
    public final boolean isPlaying() {
        return this.currentIndex >= 0 && this.players[this.currentIndex] != null && this.players[this.currentIndex].getState() == 400;
    }

    /**
     * Enabling restores level 80. Disabling sets the level to 0 and stops a started track, and
     * every later play returns early until sound is enabled again.
     */
    public final void setEnabled(boolean on) {
        if (on) {
            setVolume(80);
            return;
        }
        setVolume(0);
        if (isPlaying() && this.volume <= 0) {
            stop2();
        }
    }
}
