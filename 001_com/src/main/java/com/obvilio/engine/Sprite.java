/*
 * Abstract base for frame-based sprites, with a static 80-slot cache loaded from /res/t.bin. Cache
 * states follow the same scheme as CompositeSprite. resetCacheStates clears every state except 1,
 * and load or setCacheState marks slots. releaseUnused calls update on each unmarked cached sprite
 * before dropping it. Subclasses draw through paintFrame, and the base version of paintFrame draws
 * nothing.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

public abstract class Sprite {


    /* ------------------------------- data ------------------------------ */
    protected short[] frameIds;
    protected short[] frameTimes;
    protected short[] frameFlags;
    protected short flags;
    protected int index;
    protected short[] offsetsX;


    /* --------------- resource caching & managers methods --------------- */
    private static Sprite [] cache;
    private static int[] cacheStates;
    static {
        cache = new Sprite [80];
        cacheStates = new int[80];
    }
    /**
     * A locked slot (state 1) keeps its state whatever value is passed.
     */
    public static final void setCacheState(int sprite, int value) {
        if (cacheStates[sprite] == 1) return;
        cacheStates[sprite] = value;
    }
    public static final void resetCacheStates() {
        for(int i=0; i<cacheStates.length; i++) {
            if (cacheStates[i] == 1) continue;
            cacheStates[i] = 0;
        }
    }
    public static final void releaseUnused() {
        for(int i=0; i<cacheStates.length; i++) {
            if (cacheStates[i] !=0 ) continue;
            if (cache[i] == null) continue;
            cache[i].update();
            cache[i] = null;
        }
    }

    protected Sprite() {
        super();
    }


    /**
     * load a sprite, and put into cache if load success.
     * @param index
     * @param cacheState
     * @return
     */
    public static Sprite load(int index, int cacheState) {
        // On a cache hit, returns the existing sprite and only updates its state.
        if (cache[index] != null) {
            setCacheState(index, cacheState);
            return cache[index];
        }

        InputStream is = null;
        try {
            is = ResourceReader.openStream("/res/t.bin", index);
            // 首字节未使用
            ResourceReader.readByte(is);
            // Parsing after the skipped byte is handed to RegionSprite.load; the finally block
            // closes the stream on both success and failure.
            cache[index] = RegionSprite.load(is, index);
            cacheStates[index] = cacheState;
            return cache[index];
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch(Exception e) {
                }
            }
        }
        // Reached only after an exception, leaving the slot empty.
        return null;
    }



    /**
     * 子类需要实现这个函数，在releaseUnused从缓存移除时调用
     */
    abstract public void update();

    /**
     * Convenience form that passes 0 as includeFlags.
     */
    public final void paint(Graphics g, int x, int y, int frame) {
        paintFrame(g, x, y, frame, 0);
    }
    public void paintFrame(Graphics g, int x, int y, int frame, int includeFlags) {
    }
}
