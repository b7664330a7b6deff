/*
 * Loads each entry of a packed file as a realized MIDI player and plays one of them at a time.
 * Volume is stored first and pushed to the running tune through VolumeControl. play stops any
 * running tune, and it does nothing at volume 0.
 */
package audio;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.obvilio.engine.GameUtil;

/**
 * Tunes from a packed file, one MIDI entry each; one plays at a time. Volume 0 plays nothing.
 */
public final class Sound {
    /**
     * One per entry index; a slot stays null when its entry failed to load.
     */
    private Player[] players;
    /**
     * -1 means no tune is playing.
     */
    private int current = -1;
    /**
     * Starts at 0, so nothing plays until setVolume gives a nonzero value.
     */
    private int volume;

    private Sound() {
    }

    public static Sound load(int type, String path, int count) {
        Sound s = new Sound();
        s.players = new Player[count];
        // A failing entry is logged and skipped, and the others still load.
        for (int i = 0; i < count; i++) {
            try {
                byte[] data = GameUtil.loadData(path, i);
                s.players[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                s.players[i].realize();
            } catch (Exception e) {
                System.out.println("Exception: sound load err: " + i + " " + e);
            }
        }
        return s;
    }

    public final void play(int index, int loops) {
        stop();
        // The index is used outside the try, so one outside 0 to count - 1 throws to the caller.
        if (this.volume == 0 || this.players[index] == null) {
            return;
        }
        try {
            this.players[index].setLoopCount(loops);
            this.players[index].start();
            this.current = index;
            // Runs after current is set, so the level reaches this player.
            apply();
        } catch (Exception e) {
            System.out.println("Exception: sound play err: " + e);
        }
    }

    public final void stop() {
        if (this.current >= 0) {
            try {
                this.players[this.current].stop();
            } catch (Exception e) {
                System.out.println("Exception: sound stop err: " + e);
            }
            this.current = -1;
        }
    }

    public final void setVolume(int volume) {
        // A nonzero value reaches the tune already playing only through apply.
        this.volume = volume;
        if (volume == 0) {
            stop();
        }
    }

    // Passes the volume to the playing tune.
    public final void apply() {
        // A player without a VolumeControl keeps its own level.
        if (this.current >= 0) {
            VolumeControl vc = (VolumeControl) this.players[this.current].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(this.volume);
            }
        }
    }

    public final int getVolume() {
        return this.volume;
    }
}
