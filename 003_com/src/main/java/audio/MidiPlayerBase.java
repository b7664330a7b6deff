/*
 * Holds the shared playback state and finds one song inside a packed resource. The resource starts
 * with a 4-byte song count, followed by one 4-byte offset per song. openStream reads that table
 * and skips ahead by the chosen entry, leaving the stream at the song data for a subclass's play.
 * isPlaying and setVolume read players[currentIndex], so a subclass must keep currentIndex at -1
 * or at a valid slot.
 */
package audio;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class MidiPlayerBase {

    protected int playerCount;
    protected int currentIndex;
    protected Player[] players;
    protected String resourcePath;
    protected boolean loaded;
    /**
     * Passed to VolumeControl.setLevel, whose scale is 0 to 100; play refuses to start at 0 or
     * below.
     */
    protected int volume = 80;

    /**
     * Builds a MidiPlayer with two slots and loads path into it.
     */
    public static final MidiPlayerBase create(int type, String path, int maxCount) {
        MidiPlayerBase p = null;
        p = new MidiPlayer(2);
        p.load(path);
        return p;
    }

    public abstract void play(int index, int loops);

    public abstract void stop2();

    protected abstract boolean load(String path);

    /**
     * Assembles a little-endian int from dat[0] to dat[3], with byte 3 highest: bytes 0x10, 0x00,
     * 0x00, 0x00 give 16.
     */
    private static int readInt(byte[] dat, int start, int len) {
        int val = 0;
        for (int i = 3; i >= 0; i--) {
            val <<= 8;
            if (i == 3) { // 最高位，否则与符号相与的结果可能为负，扩展到 4 位后高 24 位全为 1。
                val |= dat[i];
            } else {
                val |= (dat[i] & 0xff);
            }
        }
        return val;
    }

    /**
     * 读取指定某一首歌曲的数据。
     * 
     * @param index 歌曲序号
     * @return 已跳到该歌曲数据处的输入流。
     */
    protected final InputStream openStream(int index) {
        InputStream in = null;
        try {
            if (loaded) {
                int offset = 0;
                byte[] tmp = new byte[4];
                in = getClass().getResourceAsStream(resourcePath);
                in.read(tmp);
                int total = readInt(tmp, 0, 4);
                // Every entry is read even after the match, so the stream ends up just past the
                // whole table and the offset counts from there.
                for (int i = 0; i < total; i++) {
                    in.read(tmp);
                    if (i == index) {
                        offset = readInt(tmp, 0, 4);
                    }
                }
                // With 2 songs the header is 12 bytes, so an entry of 500 puts the stream at byte
                // 512.
                in.skip(offset);
            } else {
                in = getClass().getResourceAsStream("/res/" + null);
            }
        } catch (Exception e) {
            // On a failure the exception is printed and the stream, which may be null or
            // part-read, is still returned.
            e.printStackTrace();
        }
        return in;
    }

    public final boolean isPlaying() {
        if (currentIndex >= 0) {
            // Only a player in the STARTED state counts; a slot holding a stopped player gives
            // false.
            if (players[currentIndex] != null && players[currentIndex].getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        // The new level is always stored for the next play, but it is applied at once only to a
        // player that is started.
        if (isPlaying()) {
            VolumeControl vc = (VolumeControl) players[currentIndex].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(this.volume);
            }
        }
    }
}
