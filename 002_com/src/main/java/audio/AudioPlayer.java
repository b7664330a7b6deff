/*
 * Base for audio players whose tracks come either from one packed resource or from separate files.
 * createPlayer builds a TrackPlayer and passes it the path through load. Subclasses supply start,
 * playRange and load, and call openTrack to get a stream positioned at a track. The players array
 * and playerIndex together name the current player, which isPlaying and setVolume inspect.
 */
package audio;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class AudioPlayer {

    protected boolean packed;
    
    public static final AudioPlayer createPlayer(int type, String path, int offset) {
        TrackPlayer player = new TrackPlayer(4);
        player.load(path);
        return player;
    }
    
    public abstract void start();
    
    public abstract void playRange(int startMs, int endMs);
    
    /** Reads a 4-byte little-endian int from the start of a byte array. */
    private static int readInt(byte[] buf, int offset, int count) {
        // Walks from byte 3 down to byte 0 and shifts the result left by 8 at each step, so
        // {0x10,0,0,0} yields 16. Byte 3 is read signed, so it sets the sign of the result.
        int result = 0;
        for (int i = 3; i >= 0; i--) {
            int temp = result << 8;
            if (i == 3) {
                result = buf[3];
            } else {
                result = temp | (buf[i] & 0xFF);
            }
        }
        return result;
    }
    
    /**
     * Opens an {@link InputStream} positioned at track {@code trackIndex} within
     * the packed resource, or from the /res/ folder when unpacked.
     */
    protected final InputStream openTrack(int trackIndex) {
        InputStream in = null;
        try {
            if (packed) {
                // The packed layout is a 4-byte track count, then one 4-byte offset per track,
                // then the data. The chosen offset is skipped from the end of that table. A
                // trackIndex outside the count leaves offset at 0, so the stream stays right after
                // the table.
                int trackCount = 0;
                int offset = 0;
                byte[] offBuf = new byte[4];
                in = getClass().getResourceAsStream(path);
                in.read(offBuf);
                trackCount = readInt(offBuf, 0, 4);
                for (int i = 0; i < trackCount; i++) {
                    in.read(offBuf);
                    if (i == trackIndex) {
                        offset = readInt(offBuf, 0, 4);
                    }
                }
                in.skip(offset);
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("/res/").append((String) null);
                in = getClass().getResourceAsStream(sb.toString());
            }
        } catch (Exception e) {
            // A failure here is only printed, so callers can get null back.
            e.printStackTrace();
        }
        return in;
    }

    protected String path;
    protected Player[] players;
    protected int playerCount;
    protected int playerIndex;
    protected int volume = 80;

    public final void setVolume(int volume) {
        this.volume = volume;
        // The level is always stored, but it reaches the device only while the current player is
        // started.
        if (isPlaying()) {
            VolumeControl c = (VolumeControl) players[playerIndex].getControl("VolumeControl");
            if (c != null) {
            	c.setLevel(this.volume);
            }
        }
    }
    
    public final boolean isPlaying() {
        return (playerIndex >= 0) && players[playerIndex] != null && (players[playerIndex].getState() == Player.STARTED);
    }
    
    protected abstract boolean load(String path);
}
