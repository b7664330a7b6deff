/*
 * Loads sprites built by stacking frames of an underlying Sprite, keeps up to 80 of them in a
 * static cache, and draws one animation step of one entry. load parses a record from /res/a.bin
 * into frame groups and entries, then loads the Sprite the record names. A frame group is a list
 * of frame ids with x/y offsets, and an entry is an origin, a size and a sequence of group
 * indices. Caching works as mark-and-sweep: resetCache clears every state that is not 1, each load
 * afterwards marks its slot 2, and releaseUnused drops slots still at 0, both here and in Sprite.
 * paint maps an entry and a step to a group and draws each frame of that group through
 * Sprite.paintFrame.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

/**
 * 由Sprite帧组合而成的精灵
 *
 */
public final class CompositeSprite {

    /**
     * Frame count of each group, and the length of that group's row in the three per-group arrays
     * below.
     */
    private short[] groupSizes;      // 每个group由多少个帧组成
    private short[][] groupFrameIds; // 每个group由哪些帧组成
    private byte[][] groupOffsetX;
    private byte[][] groupOffsetY;
    /**
     * Holds the number of steps in each entry's sequence, which is the length of sequences[entry];
     * getEntryIndex returns it.
     */
    private short[] entryIndices;       // 每个entry（状态）由多少个groups组成
    /**
     * Per-entry origin, width and height as read from the resource; they are signed bytes, so each
     * lies in -128..127.
     */
    public byte[] entryOriginX;
    public byte[] entryOriginY;
    public byte[] entryWidth;
    public byte[] entryHeight;

    private short entryCount, groupCount;

    /**
     * For each entry, the group index used at each animation step, stored unsigned as 0..255.
     */
    private short[][] sequences;
    private Sprite sprite;
    /**
     * Overall bounds, read after the entries as four signed shorts.
     */
    public short boundsLeft;
    public short boundsTop;
    public short boundsRight;
    public short boundsBottom;


    /* --------------- resource caching & managers methods --------------- */
    private static CompositeSprite [] cache;
    /**
     * Per-slot cache state: 0 means unmarked and releasable, 2 means marked by load, and 1 means
     * locked; resetCache leaves a 1 in place.
     */
    private static int[] cacheStates;
    /**
     * Slot of the underlying Sprite in Sprite's own cache, read from the resource.
     */
    private short spriteId;
    static {
        cache = new CompositeSprite [80];
        cacheStates = new int[80];
    }
    private CompositeSprite() {
        super();
    }
    /**
     * Starts a marking period in which every unlocked slot is releasable until load marks it
     * again; Sprite's states are reset the same way.
     */
    public static void resetCache() {
        for(int i=0; i<cacheStates.length; i++) {
            if (cacheStates[i] == 1) continue;
            cacheStates[i] = 0;
        }
        Sprite.resetCacheStates();
    }
    /**
     * Sweeps slots that are still at state 0 and hold a sprite, nulling the sprite's arrays before
     * dropping it. Sprite then sweeps its own cache, using the states that load set through
     * Sprite.setCacheState.
     */
    public static void releaseUnused() {
        for(int i=0; i<cacheStates.length; i++) {
            if (cacheStates[i] !=0 ) continue;
            if (cache[i] == null) continue;
            CompositeSprite sprite = cache[i];
            sprite.entryOriginX = null;
            sprite.entryOriginY = null;
            sprite.entryWidth = null;
            sprite.entryHeight = null;

            for (int k = 0; k<sprite.sequences.length; k++) {
                sprite.sequences[k] = null;
            }
            sprite.sequences = null;

            for (int k=0; k<sprite.groupFrameIds.length; k++) {
                sprite.groupFrameIds[k] = null;
                sprite.groupOffsetX[k] = null;
                sprite.groupOffsetY[k] = null;
            }
            sprite.groupFrameIds = null;
            sprite.groupOffsetX = null;
            sprite.groupOffsetY = null;
            sprite.groupSizes = null;
            sprite.entryIndices = null;
            sprite.sprite = null;

            cache[i] = null;
        }
        Sprite.releaseUnused();
    }

    public final short getEntryCount() {
        return entryCount;
    }

    /**
     * True only when the slot's state is 1; the state argument does not affect the result.
     */
    public static boolean isLocked(int cpi, int state) {
        if (cacheStates[cpi] == 1) return true;
        return false;
    }
    public final short getEntryIndex(int which) {
        return entryIndices[which];
    }

    public static CompositeSprite getCached(int cpi) {
        return cache[cpi];
    }

    /**
     * 加载组合精灵，并放入缓存
     * @param newIndex
     * @param newIndexState
     */
    public static CompositeSprite load(int newIndex, int newIndexState) {
        // On a cache hit, marks the slot in use unless it is locked, and marks the underlying
        // Sprite too, so the next releaseUnused keeps both.
        if (cache[newIndex] != null) {
            int cacheState = 2;
            int index = newIndex;
            if (!isLocked(index, cacheState)) {
                cacheStates[index] = cacheState;
            }
            int cpi = cache[newIndex].spriteId;
            Sprite.setCacheState(cpi, cacheState);
            return cache[newIndex];
        }

        int cpi = 0;
        CompositeSprite np = new CompositeSprite();
        try {
            InputStream ar = ResourceReader.openStream("/res/a.bin", newIndex);
            // 首字节未使用
            ResourceReader.readByte(ar);
            // The record is read strictly in order: an unused byte, the Sprite slot, then the
            // groups, entries and bounds, with each count placed before the data it sizes.
            cpi = ResourceReader.readByte(ar);
            np.spriteId = (short)cpi;
            // Each group is a short frame count, then for each frame a short frame id followed by
            // two signed byte offsets.
            np.groupCount = ResourceReader.readShort(ar);
            np.groupSizes = new short[np.groupCount];
            np.groupFrameIds = new short[np.groupCount][];
            np.groupOffsetX = new byte[np.groupCount][];
            np.groupOffsetY = new byte[np.groupCount][];
            for (int i=0; i<np.groupCount; i++) {
                np.groupSizes[i] = ResourceReader.readShort(ar);
                np.groupFrameIds[i] = new short[np.groupSizes[i]];
                np.groupOffsetX[i] = new byte[np.groupSizes[i]];
                np.groupOffsetY[i] = new byte[np.groupSizes[i]];
                for (int ia=0; ia<np.groupSizes[i]; ia++) {
                    np.groupFrameIds[i][ia] = ResourceReader.readShort(ar);
                    np.groupOffsetX[i][ia] = ResourceReader.readByte(ar);
                    np.groupOffsetY[i][ia] = ResourceReader.readByte(ar);
                }
            }


            // Each entry is four bytes (origin x, origin y, width, height), a short step count,
            // then one byte group index per step.
            np.entryCount = ResourceReader.readShort(ar);
            np.entryOriginX = new byte[np.entryCount];
            np.entryOriginY = new byte[np.entryCount];
            np.entryWidth = new byte[np.entryCount];
            np.entryHeight = new byte[np.entryCount];
            np.entryIndices = new short[np.entryCount];
            np.sequences = new short[np.entryCount][];
            for (int entry=0; entry<np.entryCount; entry++) {
                np.entryOriginX[entry] = ResourceReader.readByte(ar);
                np.entryOriginY[entry] = ResourceReader.readByte(ar);
                np.entryWidth[entry] = ResourceReader.readByte(ar);
                np.entryHeight[entry] = ResourceReader.readByte(ar);
                np.entryIndices[entry] = ResourceReader.readShort(ar);

                np.sequences[entry] = new short[np.entryIndices[entry]];
                for (int step=0; step<np.entryIndices[entry]; step++) {
                    np.sequences[entry][step] = ResourceReader.readByte(ar);
                    // Bytes are signed, so a group index read as -3 becomes 253, which lets
                    // indices reach 255.
                    if(np.sequences[entry][step] < 0) np.sequences[entry][step] += 256;
                }
            }

            np.boundsLeft = ResourceReader.readShort(ar);
            np.boundsTop = ResourceReader.readShort(ar);
            np.boundsRight = ResourceReader.readShort(ar);
            np.boundsBottom = ResourceReader.readShort(ar);



            cache[newIndex] = np;

            ar.close();

            // Loads or reuses the Sprite named in the record with state 2, then marks this slot as
            // used.
            np.sprite = Sprite.load(cpi, 2);
            cacheStates[newIndex] = 2;
            return np;
        } catch (Exception woops) {
            // Any read or parse error is printed and yields null, so callers receive null rather
            // than a partial sprite.
            woops.printStackTrace();
            return null;
        }
    }


    /**
     * The top two bits of entry are flip flags and its low 16 bits the entry index. state picks
     * the step in that entry's sequence, and sstate is passed through to Sprite.paintFrame.
     */
    public final void paint(Graphics g, int x, int y, int entry, int state, int sstate) {
        // entry的最高两位为水平、垂直翻转标志，低16位为entry索引
        int varx = entry & 0x80000000;
        int vary = entry & 0x40000000;
        // For example, entry 0x80000003 with state 2 takes its group from sequences[3][2] and
        // mirrors horizontally.
        short idx = this.sequences[entry & 0xFFFF][state];
        short num = this.groupSizes[idx];
        for(int i=0; i<num; i++) {
            int frameId = this.groupFrameIds[idx][i] & 0x00FFFFFF;
            int offX = this.groupOffsetX[idx][i];
            // Mirroring negates each frame's offset around (x, y), so an offset of 5 becomes -5
            // when the horizontal bit is set.
            offX = (varx != 0) ? -offX : offX;
            int offY = this.groupOffsetY[idx][i];
            offY = (vary != 0) ? -offY : offY;
            // The flip bits are ORed back into the frame id so the Sprite can mirror the frame
            // image as well.
            this.sprite.paintFrame(g, x + offX, y + offY, frameId | varx | vary, sstate);
        }
    }
}
