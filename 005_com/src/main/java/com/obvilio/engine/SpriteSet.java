/*
 * Base type for sets of drawable frames with per-frame widths and heights, plus a static cache of
 * 40 slots indexed by id. load returns the cached set, or reads entry n of /res/t.bin after one
 * skipped byte and has ImageSprite build it. Each slot has a lock state. releaseUnlocked frees
 * every set whose state is 0, and unload frees one slot whatever its state.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteSet {
    protected int width;
    protected int height;
    protected int frame;
    protected short flags;
    public short[] frameX;
    public short[] frameY;
    public short[] glyphWidths;
    public short[] glyphHeights;
    protected static int screenX;
    protected static int screenY;
    protected static int screenWidth;
    protected static int screenHeight;
    private static SpriteSet[] loadedSets;
    private static int[] lockStates;
    
    static {
        SpriteSet.loadedSets = new SpriteSet[40];
        SpriteSet.lockStates = new int[40];
    }
    
    protected SpriteSet() {
    }
    
    public final int getGlyphWidth(final int n) {
        return this.glyphWidths[n];
    }
    
    public final int getGlyphHeight(final int n) {
        return this.glyphHeights[n];
    }
    
    public final void paint(final Graphics graphics, final int n, final int n2, final int n3) {
        this.paintFrame(graphics, n, n2, n3);
    }
    
    public void paintFrame(final Graphics graphics, final int n, final int n2, final int n3) {
    }
    
    public abstract void release();
    
    public static final void unload(final int n) {
        if (SpriteSet.loadedSets[n] != null) {
            SpriteSet.loadedSets[n].release();
            SpriteSet.loadedSets[n] = null;
            SpriteSet.lockStates[n] = 0;
        }
    }
    
    /**
     * Returns slot 13 whatever n is, or null when that slot is empty.
     */
    public static final SpriteSet getDefaultSet(final int n) {
        return SpriteSet.loadedSets[13];
    }
    
    // A state of 1 is never overwritten.
    public static final void lock(final int n, final int n2) {
        // Once a slot's state is 1, only unload can set it back to 0.
        if (SpriteSet.lockStates[n] != 1) {
            SpriteSet.lockStates[n] = n2;
        }
    }
    
    public static final void releaseUnlocked() {
        for (int i = 0; i < SpriteSet.lockStates.length; ++i) {
            if (SpriteSet.lockStates[i] == 0 && SpriteSet.loadedSets[i] != null) {
                SpriteSet.loadedSets[i].release();
                SpriteSet.loadedSets[i] = null;
            }
        }
    }
    
    public static SpriteSet load(final int n, final int n2) {
        // A cached set changes its state only through lock. A failed read prints the id and
        // returns null, leaving the slot empty.
        if (SpriteSet.loadedSets[n] != null) {
            lock(n, n2);
            return SpriteSet.loadedSets[n];
        }
        try {
            final InputStream dataStream;
            GameUtil.readByte(dataStream = GameUtil.openDataStream("/res/t.bin", n));
            SpriteSet.loadedSets[n] = ImageSprite.load(dataStream, n);
            SpriteSet.lockStates[n] = n2;
            return SpriteSet.loadedSets[n];
        }
        catch (Exception ex) {
            System.out.println("Exception: Sptset load err: id = " + n + " " + ex);
            return null;
        }
    }
}
