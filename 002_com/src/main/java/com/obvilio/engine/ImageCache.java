/*
 * Keeps one tile sheet per image set id in a static table, loading it on first request and tagging
 * it with a use level. Releasing works in order: markUnused sets every tag except level 1 back to
 * 0, the sets still needed are requested again through getRenderer or markUsed, and freeUnused
 * then disposes and drops each set still tagged 0.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ImageLoader;

/**
 * 图块图像缓存 - abstract base of the tile sheets. Entry id of /res/t.bin is the tile table of
 * image set id; its sheet is /res/id.png. Sets loaded at level 1 are locked and never released.
 */
public abstract class ImageCache
{
    private static ImageCache[] cache = new ImageCache[32];
    /**
     * Parallel to cache. 0 means the set may be released, 1 means it is locked, and any other
     * value is the level that last used it.
     */
    private static int[] loadState = new int[cache.length];

    static int spriteFlipX;
    static int tileFlipX;
    static int spriteFlipY;
    static int tileFlipY;

    protected int tileCount;
    protected short[] tileX;
    protected short[] tileY;
    protected short[] tileWidth;
    protected short[] tileHeight;
    protected byte imageCount;
    protected int imageWidth;
    protected int imageHeight;

    public abstract void drawSprite(Graphics g, int x, int y, int idx, int imgIdx);

    public abstract void drawSpriteClipped(Graphics g, int x, int y, int idx, int anchor, int cx, int cw);

    public abstract void dispose();

    public final void drawSprite(Graphics g, int x, int y, int idx)
    {
        drawSprite(g, x, y, idx, 0);
    }

    public final int widthOf(int idx)
    {
        return tileWidth[idx];
    }

    public final int heightOf(int idx)
    {
        return tileHeight[idx];
    }

    public static ImageCache getCached(int id)
    {
        return cache[id];
    }

    public static void preload(int id, int lev) throws IOException
    {
        getRenderer(id, lev);
    }

    /**
     * Ids must be below 32. A set that is already cached is not read again, only tagged again.
     */
    public static ImageCache getRenderer(int id, int lev) throws IOException
    {
        if (cache[id] == null)
        {
            InputStream is = ImageLoader.openEntry("/res/t.bin", id);
            cache[id] = ImageSprite.load(is, id);
        }
        markUsed(id, lev);
        return cache[id];
    }

    public static void markUsed(int id, int lev)
    {
        // A locked set keeps 1 whatever level is passed; for example, state 1 with lev 2 stays 1.
        if (loadState[id] != 1)
            loadState[id] = lev;
    }

    public static void markUnused()
    {
        for (int i = 0; i < loadState.length; i++)
        {
            if (loadState[i] != 1)
                loadState[i] = 0;
        }
    }

    public static void freeUnused()
    {
        for (int i = 0; i < loadState.length; i++)
        {
            // Slots that are already null are skipped, so a second call finds nothing to dispose.
            if (loadState[i] == 0 && cache[i] != null)
            {
                cache[i].dispose();
                cache[i] = null;
            }
        }
    }
}
