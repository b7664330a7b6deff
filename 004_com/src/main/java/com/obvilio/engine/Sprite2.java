/*
 * Loads composite sprites from a resource file and keeps them in a static cache indexed by
 * resource address. initCache must run first to allocate the cache and state arrays. load reads,
 * in order, a header, a table of parts (each a list of sheet piece ids with pixel offsets),
 * optional per-frame rects, per-frame sub-frame lists and overall bounds, then loads the backing
 * Sprite sheet. draw resolves a frame and animation step to one part and draws each of its pieces
 * through that sheet, mirroring offsets on request.
 */
package com.obvilio.engine;

import com.obvilio.resource.ResourceUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A composite sprite made of multiple sheet pieces, frame definitions,
 * optional collision rects, and per-frame part lists.
 */
public final class Sprite2 {

    /** Backing sprite-sheet. */
    private Sprite sheet;
    /** Per-index cache of loaded Sprite2 instances (null = needs load). */
    private static Sprite2[] cache;
    /** Stores the decoded sub-frame ids of each frame. */
    private short[][] frameParts;
    /** Stores the number of sub-frames in each frame. */
    private short[] frameLengths;
    /**
     * Number of frames; it sizes the frame, rect and alt-rect arrays.
     */
    private short frameCount;

    /**
     * Number of parts; each part is one drawable arrangement of sheet pieces.
     */
    private short partCount;
    /**
     * Piece count of each part, matching the inner lengths of pieceIndices, pieceDx and pieceDy.
     */
    private short[] partSizes;
    /**
     * Sheet piece ids of each part, stored as signed shorts and masked to 0..65535 when drawn.
     */
    private short[][] pieceIndices;
    /** Stores the horizontal offsets (in pixels) of each piece. */
    private byte[][] pieceDx;
    /** Stores the vertical offsets (in pixels) of each piece. */
    private byte[][] pieceDy;

    /**
     * One rect per frame, allocated only when hasRects is true; otherwise these stay null.
     */
    public byte[] rectX;
    public byte[] rectY;
    public byte[] rectW;
    public byte[] rectH;

    /**
     * A second rect per frame, allocated only when hasAltRects is true; otherwise these stay null.
     */
    public byte[] altRectX;
    public byte[] altRectY;
    public byte[] altRectW;
    public byte[] altRectH;

    /**
     * Overall bounds, read last from the resource record.
     */
    public short boundsLeft;
    public short boundsTop;
    public short boundsWidth;
    public short boundsHeight;

    public boolean hasRects;
    public boolean hasAltRects;

    /**
     * Id of the backing sheet in /res/spt.bin, also used to touch that sheet's cache entry when
     * this sprite is reused.
     */
    private short sheetId;
    /**
     * Cache slot this instance is stored in, equal to the addr it was loaded from.
     */
    public int index;
    /** Load state per index (2 once loaded; an entry of 1 is left unchanged). */
    private static int[] loadState;

    private Sprite2() {
    }

    /** Returns the number of sub-frames in the given frame. */
    public final short getFrameLength(int frameIndex) {
        // No range check: an index outside 0 to frameCount-1 throws
        // ArrayIndexOutOfBoundsException.
        return frameLengths[frameIndex];
    }

    /**
     * Draws one composed frame.
     * <p>
     * The high bits of <code>part</code> provide mirror flags and the low
     * 16 bits provide the animation frame index.
     */
    public final void draw(Graphics g, int x, int y, int part, int animationFrame,
                           int palette) {
        // Bit 31 requests horizontal mirroring and bit 30 vertical; for example, part 0x80000003
        // draws frame 3 mirrored left to right.
        boolean flipX = (part & 0x80000000) != 0;
        boolean flipY = (part & 0x40000000) != 0;
        int frameIndex = part & 0xFFFF;
        try {
            // The animation step picks one sub-frame id of the frame, and that id indexes the part
            // tables.
            int sub = frameParts[frameIndex][animationFrame];
            int pieceIndexCount = partSizes[sub];
            for (int i = 0; i < pieceIndexCount; i++) {
                // Masking turns the signed short into the range 0..65535, so a stored -1 becomes
                // piece 65535.
                int id = pieceIndices[sub][i] & 0xFFFF;
                int ox = pieceDx[sub][i];
                // Negating mirrors the piece position about the anchor, so a dx of 5 draws the
                // piece at x - 5.
                if (flipX) {
                    ox = -ox;
                }
                int oy = pieceDy[sub][i];
                if (flipY) {
                    oy = -oy;
                }
                // The same mirror bits are passed on with the piece id, so the sheet receives the
                // same mirror request for each piece.
                sheet.draw(g, x + ox, y + oy, id | (flipX ? 0x80000000 : 0)
                        | (flipY ? 0x40000000 : 0), palette);
            }
        } catch (Exception e) {
            // Any failure, such as a bad frame or step index, is printed and the rest of the frame
            // is skipped.
            e.printStackTrace();
        }
    }

    /** Reads composite sprite data from <code>addr</code> and caches it. */
    public static Sprite2 load(String resFile, int addr, int state) {
        // On a cache hit the stream is not read again: the state becomes 2 unless it is 1, and the
        // backing sheet's cache entry is touched.
        if (cache[addr] != null) {
            if (loadState[addr] != 1) {
                loadState[addr] = 2;
            }
            Sprite.touchCache(cache[addr].sheetId, 2);
            return cache[addr];
        }
        Sprite2 created = new Sprite2();
        try {
            DataInputStream ins;
            ins = ResourceUtil.openStream(resFile, addr);

            // The first byte of the record is skipped.
            ins.readByte();
            created.sheetId = ins.readShort();

            created.partCount = ins.readShort();
            created.partSizes = new short[created.partCount];
            created.pieceIndices = new short[created.partCount][];
            created.pieceDx = new byte[created.partCount][];
            created.pieceDy = new byte[created.partCount][];
            // Each part record is a short piece count followed, for each piece, by a short id and
            // signed byte dx and dy.
            for (int i = 0; i < created.partCount; i++) {
                created.partSizes[i] = ins.readShort();
                created.pieceIndices[i] = new short[created.partSizes[i]];
                created.pieceDx[i] = new byte[created.partSizes[i]];
                created.pieceDy[i] = new byte[created.partSizes[i]];
                for (int j = 0; j < created.partSizes[i]; j++) {
                    created.pieceIndices[i][j] = ins.readShort();
                    created.pieceDx[i][j] = ins.readByte();
                    created.pieceDy[i][j] = ins.readByte();
                }
            }

            created.hasRects = ins.readBoolean();
            created.hasAltRects = ins.readBoolean();
            if (addr == 100) {
                System.out.print(1);
            }
            created.frameCount = ins.readShort();
            // Rect arrays exist only when their flag is set, and their bytes are read only in that
            // case, so the two flags decide the record layout.
            if (created.hasRects) {
                created.rectX = new byte[created.frameCount];
                created.rectY = new byte[created.frameCount];
                created.rectW = new byte[created.frameCount];
                created.rectH = new byte[created.frameCount];
            }
            if (created.hasAltRects) {
                created.altRectX = new byte[created.frameCount];
                created.altRectY = new byte[created.frameCount];
                created.altRectW = new byte[created.frameCount];
                created.altRectH = new byte[created.frameCount];
            }
            created.frameLengths = new short[created.frameCount];
            created.frameParts = new short[created.frameCount][];
            // Each frame record holds the optional rect bytes, a short sub-frame count, and then
            // one byte per sub-frame.
            for (int i = 0; i < created.frameCount; i++) {
                if (created.hasRects) {
                    created.rectX[i] = ins.readByte();
                    created.rectY[i] = ins.readByte();
                    created.rectW[i] = ins.readByte();
                    created.rectH[i] = ins.readByte();
                }
                if (created.hasAltRects) {
                    created.altRectX[i] = ins.readByte();
                    created.altRectY[i] = ins.readByte();
                    created.altRectW[i] = ins.readByte();
                    created.altRectH[i] = ins.readByte();
                }
                created.frameLengths[i] = ins.readShort();
                created.frameParts[i] = new short[created.frameLengths[i]];
                for (int j = 0; j < created.frameLengths[i]; j++) {
                    // Sub-frame bytes are read as unsigned: 0xFF reads as -1 and becomes 255, so
                    // sub-frame ids range from 0 to 255.
                    created.frameParts[i][j] = (short) ins.readByte();
                    if (created.frameParts[i][j] < 0) {
                        created.frameParts[i][j] += 256;
                    }
                }
            }

            created.boundsLeft = ins.readShort();
            created.boundsTop = ins.readShort();
            created.boundsWidth = ins.readShort();
            created.boundsHeight = ins.readShort();
            // The entry is cached and the stream is closed before the sheet loads; if that load
            // throws, the slot still holds this entry, and its state is not set to 2.
            cache[addr] = created;
            cache[addr].index = addr;
            ins.close();
            created.sheet = Sprite.loadSprite("/res/spt.bin",
                            created.sheetId, 2);
            loadState[addr] = 2;
            return created;
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        // Returned when reading fails; if the failure comes before caching, the slot stays null
        // and a later call reads the record again.
        return null;
    }

    /**
     * Replaces both static arrays with fresh 132-entry ones, dropping any cached sprites; it must
     * run before load or getCached.
     */
    public static void initCache(int size) {
        cache = new Sprite2[132];
        loadState = new int[132];
    }

    public static Sprite2 getCached(int index) {
        // Gives null for an address that has not been loaded yet, without loading it.
        return cache[index];
    }
}
