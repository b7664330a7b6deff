/*
 * Plays MIDI songs read from a packed resource through the MIDP media API, keeping at most one
 * started player. The constructor sizes the player slots and load only records the resource path.
 * play opens a stream through the base class's openStream, builds and starts a player, and records
 * its slot in currentIndex; stop2 halts, releases and clears that slot. A currentIndex of -1 means
 * no player is held, and isPlaying, setVolume and stop2 all key on it.
 */
package audio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends MidiPlayerBase {

    /**
     * max sets the number of player slots; -1 marks that no slot holds a player yet.
     */
    MidiPlayer(int max) {
        playerCount = max;
        players = new Player[max];
        currentIndex = -1;
    }

    /**
     * Only remembers the path and sets loaded so openStream will parse the resource's offset
     * table; nothing is opened here, so a bad path shows up only when play runs.
     */
    protected final boolean load(String path) {
        resourcePath = path;
        loaded = true;
        return true;
    }

    public final void play(int index, int loops) {
        // A volume of zero or below, or a player that is already started, makes play return with
        // no change; otherwise any player still held is released first, so only one slot is ever
        // in use.
        if (volume <= 0) {
            return;
        }
        if (isPlaying()) {
            return;
        }
        if (currentIndex >= 0) {
            stop2();
        }
        // Slot 0 is the one that is opened, stored and started here.
        int songIdx = 0;
        InputStream in = null;
        try {
            in = openStream(songIdx);
            players[songIdx] = Manager.createPlayer(in, "audio/midi");
            // The player is realized and prefetched before start, as the Player lifecycle orders
            // it, and its volume is set before it starts playing.
            players[songIdx].realize();
            players[songIdx].prefetch();
            VolumeControl vc = (VolumeControl) players[songIdx].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            players[songIdx].setLoopCount(10000);
            players[songIdx].start();
            // currentIndex is set only after start succeeds, so a failure leaves it at the -1 that
            // stop2 set or held before.
            currentIndex = songIdx;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the half-built player and the stream are closed and the slot is
            // cleared, so isPlaying keeps returning false.
            if (players[songIdx] != null) {
                players[songIdx].close();
                players[songIdx] = null;
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public final void stop2() {
        try {
            if (isPlaying()) {
                players[currentIndex].stop();
                // 等待播放器离开播放状态
                while (players[currentIndex].getState() == Player.STARTED) {
                    System.out.println("wait..");
                }
            }
            // A player held but not started is still deallocated and closed; with nothing held,
            // only currentIndex is reset.
            if (currentIndex >= 0 && players[currentIndex] != null) {
                players[currentIndex].deallocate();
                players[currentIndex].close();
                players[currentIndex] = null;
            }
            currentIndex = -1;
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
