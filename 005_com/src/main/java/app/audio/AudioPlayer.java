/*
 * Plays numbered MIDI tunes through the MIDP media API, one at a time. create builds a MidiPlayer
 * and gives it the path of a packed resource. play calls openStream, which seeks inside that
 * resource to the tune's data, and keeps the started Player in players at the tune's index, with
 * currentIndex pointing at it. volume is shared state: setVolume applies it to a running Player at
 * once, play applies it to new ones, and stopIfSilent stops playback once it is zero or below.
 */
package app.audio;

import com.obvilio.game.GameScreen;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class AudioPlayer {
    protected String resourcePath;
    protected Player[] players;
    protected int playerCount;
    /**
     * -1 means no tune is current, and isPlaying checks this before it indexes players.
     */
    protected int currentIndex;
    protected int volume = 80;
    /**
     * whether the audio data is read from a packed resource file
     */
    protected boolean loaded;

    public static final AudioPlayer create(int type, String resPath, int maxCount) {
        // The type argument is not read, so every call yields a MidiPlayer, and the boolean from
        // loadResource is not checked.
        AudioPlayer audioPlayer = new MidiPlayer(maxCount);
        audioPlayer.loadResource(resPath);
        return audioPlayer;
    }

    /**
     *
     * @param resPath resource path
     */
    protected abstract boolean loadResource(String resPath);

    /**
     * Builds a little-endian 32-bit int from buff[0] to buff[3], with byte 3 carrying the sign;
     * bytes {16, 0, 0, 0} give 16. s and length are not read.
     */
    private static int readInt(byte[] buff, int s, int length) {
        int ret = 0;
        for (int i = 3; i >= 0; i--) {
            if (i == 3) {
                ret = 0x00;
                ret |= buff[3];
            } else {
                ret = ret << 8;
                ret |= (int) (buff[i] & 0xff);
            }
        }
        return ret;
    }

    protected final InputStream openStream(int count) {
        InputStream in = null;
        try {
            if (loaded) {
                in = GameScreen.openResource(this.getClass(), this.resourcePath);
                byte[] data = new byte[4];
                int idx = 0;
                in.read(data);
                // The packed layout is a count followed by that many 4-byte offsets, then the
                // data. The whole table is read, so skip(idx) counts from just past it; for
                // example, with count 3 the table ends at byte 16 and entry 1's offset is added to
                // that.
                int len = readInt(data, 0, 4);
                for (int i = 0; i < len; i++) {
                    in.read(data);
                    if (i == count) {
                        idx = readInt(data, 0, 4);
                    }
                }
                in.skip(idx);
            } else {
                String resPath = new StringBuffer().append("/res/").append((String) null).toString();
                in = GameScreen.openResource(this.getClass(), resPath);
            }
        } catch (Exception e) {
            // After a failure the returned stream may be null or only partly read.
            e.printStackTrace();
        }
        return in;
    }

    /**
     * play audio
     *
     * @param resIdx resource index
     * @param loopCount play count
     */
    public abstract void play(int resIdx, int loopCount);

    /**
     * change volume
     *
     * @param volume the new volume
     */
    public final void setVolume(int volume) {
        this.volume = volume;
        // When nothing is playing, the level is only stored, and play applies it to the next tune
        // it starts.
        if (isPlaying()) {
            VolumeControl vc = (VolumeControl) players[currentIndex].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(this.volume);
            }
        }
    }

    /**
     * turns sound on; a volume above 0 already lets play start
     */
    public final void enable() {
    }

    /**
     * stops playing music
     */
    public abstract void stop2();

    public final void stopIfSilent() {
        if (isPlaying() && volume <= 0) {
            stop2();
        }
    }

    /**
     * return the current is playing audio
     *
     * @return true: is play, false: is stop
     */
    public final boolean isPlaying() {
        return currentIndex >= 0 && players[currentIndex] != null
                && players[currentIndex].getState() == Player.STARTED;
    }
}
