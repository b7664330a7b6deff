package audio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class TrackPlayer extends AudioPlayer {

    /**
     * playerIndex -1 means no slot holds a player.
     */
    TrackPlayer(int max) {
        playerCount = max;
        players = new Player[max];
        playerIndex = -1;
    }

    /**
     * Only records the path of the packed file; the stream is opened again on every play.
     */
    protected final boolean load(String path) {
        this.path = path;
        packed = true;
        return true;
    }

    /**
     * Plays track index of the packed file, loops times (-1 = forever). A volume of zero or less
     * creates no player; whatever plays is stopped first.
     */
    public final void playRange(int index, int loops) {
        if (volume <= 0) {
            return;
        }
        if (playerIndex >= 0) {
            start();
        }
        InputStream in = null;
        try {
            in = openTrack(index);
            players[index] = Manager.createPlayer(in, "audio/midi");
            playerIndex = index;
            players[index].realize();
            players[index].prefetch();
            VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            players[index].setLoopCount(loops);
            players[index].start();
        } catch (Exception e) {
            e.printStackTrace();
            if (playerIndex == index) {
                start();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Stops and releases the playing track.
     */
    public final void start() {
        try {
            if (isPlaying()) {
                players[playerIndex].stop();
            }
            if (playerIndex >= 0 && players[playerIndex] != null) {
                players[playerIndex].deallocate();
                players[playerIndex].close();
                players[playerIndex] = null;
            }
            playerIndex = -1;
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
