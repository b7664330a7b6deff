package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ByteReader;

/**
 * Animation set (/res/a.bin) built from BitmapFont regions. A group is a list of regions with
 * offsets; each action has a sequence of steps, and each step names a group.
 */
public final class GameCanvas {

    private short[] groupSizes;
    private short[][] groupFrameIds;
    private byte[][] groupOffsetX;
    private byte[][] groupOffsetY;
    /**
     * Step count of each action's sequence.
     */
    private short[] frameLengths;
    public byte[] boxLefts;
    public byte[] boxRights;
    public byte[] boxTops;
    public byte[] boxBottoms;

    private short actionCount, groupCount;

    private short[][] sequences;
    private BitmapFont sheet;
    public short extentLeft;
    public short extentRight;
    public short extentTop;
    public short extentBottom;

    private static GameCanvas [] cache;
    /**
     * Same state codes as BitmapFont: 1 locks a slot, 0 lets afterSceneReload free it.
     */
    private static int[] cacheStates;
    private short sheetId;
    static {
        cache = new GameCanvas [80];
        cacheStates = new int[80];
    }
    private GameCanvas() {
        super();
    }

    /**
     * Unlocked slots here and in BitmapFont go to 0, so anything not loaded again before
     * afterSceneReload is freed.
     */
    public static void beforeSceneReload() {
        for(int i=0; i<cacheStates.length; i++) {
            if (cacheStates[i] == 1) continue;
            cacheStates[i] = 0;
        }
        BitmapFont.resetCacheStates();
    }

    public static void afterSceneReload() {
        for(int i=0; i<cacheStates.length; i++) {
            if (cacheStates[i] !=0 ) continue;
            cache[i] = null;
        }
        BitmapFont.releaseUnused();
    }

    public final short getMaxFrame() {
        return actionCount;
    }

    public final short getFrameLength(int action) {
        return frameLengths[action];
    }

    /**
     * Number of image variants of the sheet behind this set.
     */
    public final int getFrameCount() {
        return sheet.getImageCount();
    }

    /**
     * Only state 1 counts as resident.
     */
    public static boolean isResident(int id, int state) {
        return cacheStates[id] == state;
    }

    public static GameCanvas get(int id) {
        return cache[id];
    }

    /**
     * Loads and caches a set. Entry layout: an unused byte, the sheet id byte, a short group
     * count; per group a short size and that many (short region id, x byte, y byte); a short
     * action count; per action box left, right, top, bottom bytes, a short step count and that
     * many group-index bytes; four extent shorts (left, right, top, bottom). Any failure returns
     * null.
     */
    public static GameCanvas load(int id, int cacheState) {
        if (cache[id] != null) {
            if (cacheStates[id] != 1)
                cacheStates[id] = cacheState;
            BitmapFont.setCacheState(cache[id].sheetId, cacheState);
            return cache[id];
        }
        GameCanvas np = new GameCanvas();
        try {
            InputStream ar = ByteReader.open("/res/a.bin", id);
            ByteReader.readByte(ar);
            int sid = ByteReader.readByte(ar);
            np.sheetId = (short)sid;
            np.groupCount = ByteReader.readShort(ar);
            np.groupSizes = new short[np.groupCount];
            np.groupFrameIds = new short[np.groupCount][];
            np.groupOffsetX = new byte[np.groupCount][];
            np.groupOffsetY = new byte[np.groupCount][];
            for (int i=0; i<np.groupCount; i++) {
                np.groupSizes[i] = ByteReader.readShort(ar);
                np.groupFrameIds[i] = new short[np.groupSizes[i]];
                np.groupOffsetX[i] = new byte[np.groupSizes[i]];
                np.groupOffsetY[i] = new byte[np.groupSizes[i]];
                for (int k=0; k<np.groupSizes[i]; k++) {
                    np.groupFrameIds[i][k] = ByteReader.readShort(ar);
                    np.groupOffsetX[i][k] = ByteReader.readByte(ar);
                    np.groupOffsetY[i][k] = ByteReader.readByte(ar);
                }
            }
            np.actionCount = ByteReader.readShort(ar);
            np.boxLefts = new byte[np.actionCount];
            np.boxRights = new byte[np.actionCount];
            np.boxTops = new byte[np.actionCount];
            np.boxBottoms = new byte[np.actionCount];
            np.frameLengths = new short[np.actionCount];
            np.sequences = new short[np.actionCount][];
            for (int a=0; a<np.actionCount; a++) {
                np.boxLefts[a] = ByteReader.readByte(ar);
                np.boxRights[a] = ByteReader.readByte(ar);
                np.boxTops[a] = ByteReader.readByte(ar);
                np.boxBottoms[a] = ByteReader.readByte(ar);
                np.frameLengths[a] = ByteReader.readShort(ar);
                np.sequences[a] = new short[np.frameLengths[a]];
                for (int step=0; step<np.frameLengths[a]; step++) {
                    // Steps are unsigned, so groups 0..255 can be addressed.
                    np.sequences[a][step] = (short)(ByteReader.readByte(ar) & 0xff);
                }
            }
            np.extentLeft = ByteReader.readShort(ar);
            np.extentRight = ByteReader.readShort(ar);
            np.extentTop = ByteReader.readShort(ar);
            np.extentBottom = ByteReader.readShort(ar);
            ar.close();

            np.sheet = BitmapFont.load(sid, cacheState);
            cache[id] = np;
            cacheStates[id] = cacheState;
            return np;
        } catch (Exception woops) {
            woops.printStackTrace();
            return null;
        }
    }

    /**
     * Draws step "frame" of the action in the low 16 bits of flags. The top two bits of flags
     * mirror horizontally and vertically; variant picks the sheet image.
     */
    public final void drawFrame(Graphics g, int x, int y, int flags, int frame, int variant) {
        int varx = flags & 0x80000000;
        int vary = flags & 0x40000000;
        short idx = this.sequences[flags & 0xFFFF][frame];
        short num = this.groupSizes[idx];
        for(int i=0; i<num; i++) {
            int frameId = this.groupFrameIds[idx][i] & 0x00FFFFFF;
            int offX = this.groupOffsetX[idx][i];
            offX = (varx != 0) ? -offX : offX;
            int offY = this.groupOffsetY[idx][i];
            offY = (vary != 0) ? -offY : offY;
            this.sheet.drawRegion(g, x + offX, y + offY, frameId | varx | vary, variant);
        }
    }
}
