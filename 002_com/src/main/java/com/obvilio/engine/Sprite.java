/*
 * Animated sprites assembled from parts. Each frame lists a part group per layer, each group lists
 * tiles with small signed offsets, and drawing hands every tile to an ImageCache renderer along
 * with the frame's flip bits. Loaded sprites live in a static 56-slot cache indexed by sprite
 * number, and loadState records the level each was requested with. Scene changes follow a
 * mark-and-sweep order: markUnused resets entries that are not locked, load or getSprite marks the
 * ones still needed, and freeUnused drops the rest, with each step forwarded to ImageCache for the
 * images. Entries in state 1 survive every sweep.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ImageLoader;

/**
 * 多部件精灵 - 由多个图块部件组装而成的复杂动画精灵。
 * <p>
 * 支持帧动画、碰撞框、镜像翻转等功能。
 * </p>
 */
public final class Sprite {
    //== 精灵数据缓存 ==
    /** 精灵缓存池 - 存储已加载的精灵实例 */
    private static Sprite[] cache = new Sprite[56];
    /** 精灵加载状态数组 */
    private static int[] loadState = new int[cache.length];
    
    //== 精灵结构数据 ==
    /** 部件组数量 */
    private short groupCount;
    /** 每组部件的数量 */
    private short[] partCounts;
    /** 部件图块ID [组索引][部件索引] */
    private short[][] partTiles;
    /** 部件X偏移 [组索引][部件索引] */
    private byte[][] partOffsetX;
    /** 部件Y偏移 [组索引][部件索引] */
    private byte[][] partOffsetY;
    
    //== 帧数据 ==
    /** 帧数量 */
    private short frameCount;
    /** 每帧引用的部件组数量 */
    private short[] frameTimes;
    /** 帧的部件组引用 [帧索引][层索引] */
    private short[][] frameParts;    // unsigned
    //== 帧边界框 ==
    public byte[] frameLeft;
    public byte[] frameTop;
    public byte[] frameRight;
    public byte[] frameBottom;
    //== 碰撞检测框 ==
    public byte[] hitLeft;
    public byte[] hitTop;
    public byte[] hitRight;
    public byte[] hitBottom;
    //== 精灵尺寸和原点 ==
    public short originX;
    public short originY;
    public short width;
    public short height;
    /** 精灵资源ID */
    private short resourceId;
    /** 图像缓存渲染器 */
    private ImageCache renderer;

    /**
     * Instances are created only by load.
     */
    private Sprite() {}

    /**
     * 获取帧总数
     */
    public final short getFrameCount() {
        return frameCount;
    }
    
    /**
     * 获取指定帧引用的部件组数量
     * 
     * @param frame 帧索引
     * @return 部件组数量
     */
    public final short getFrameTime(int frame) {
        // Returns the number of layers stored for the frame, which bounds the layer argument of
        // drawFrame.
        return frameTimes[frame];
    }
    
    /**
     * 绘制指定帧
     * <p>
     * 根据帧数据将多个部件拼装成完整精灵并绘制。
     * </p>
     * 
     * @param g 图形上下文
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param frame 帧索引（包含翻转标记）
     * @param layer 层索引
     * @param imgIdx 图像索引
     */
    public final void drawFrame(Graphics g, int x, int y, int frame, int layer, int imgIdx) {
        int i;
        // Bits 31 and 30 are the mirror flags; the low 16 bits are the frame index.
        final int flipX = frame & 0x80000000;
        final int flipY = frame & 0x40000000;
        // The frame's entry for this layer is the index of the part group to draw.
        final short fPtr = frameParts[frame & 0xffff][layer];
        final short len = partCounts[fPtr];
        int tile, ox, oy;
        try {
            for (i = 0 ; i < len ; i++) {
                // Masking to 24 bits keeps the tile number and the tile's own flip bits 15/14 for
                // drawSprite.
                tile = partTiles[fPtr][i] & (0x0ffffff);
                ox = partOffsetX[fPtr][i];
                // Mirroring negates part offsets around (x, y). For example, ox=10 is drawn at
                // x-10, and drawSprite then places the tile to the left of that point.
                if (flipX != 0) {
                    ox = -ox;
                }
                oy = partOffsetY[fPtr][i];
                if (flipY != 0) {
                    oy = -oy;
                }
                // The frame's flip bits are ORed into bits 31/30 of the tile argument.
                renderer.drawSprite(g, x + ox, y + oy, tile | flipX | flipY, imgIdx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 绘制指定帧（带裁剪）
     * 
     * @param g 图形上下文
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param frame 帧索引（包含翻转标记）
     * @param layer 层索引
     * @param cx 裁剪区域X坐标
     * @param cw 裁剪区域宽度
     */
    public final void drawFrameClipped(Graphics g, int x, int y, int frame, int layer, int cx,int cw) {
        final int flipX = frame & 0x80000000;
        final int flipY = frame & 0x40000000;
        final short fPtr = frameParts[frame & 0xffff][layer];
        final short len = partCounts[fPtr];
        int tile, ox, oy;
        try {
            for (int i = 0 ; i < len ; i++) {
                tile = partTiles[fPtr][i] & (0x0ffffff); 
                ox = partOffsetX[fPtr][i];
                if (flipX != 0) {
                    ox = -ox;
                }
                oy = partOffsetY[fPtr][i];
                if (flipY != 0) {
                    oy = -oy;
                }
                // Same part walk as drawFrame, but through the renderer's clipped path, limited to
                // columns cx..cx+cw.
                renderer.drawSpriteClipped(g, x + ox, y + oy, tile | flipX | flipY, 0, cx,cw);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    /**
     * 标记所有精灵为未使用状态
     * <p>
     * 在场景切换前调用，配合 freeUnused() 释放未再使用的精灵资源。
     * </p>
     */
    public static void markUnused()
    {
        for (int i = 0; i < loadState.length; i++)
        {
            // Locked entries (1) are never reset; every other entry becomes 0, making it a
            // candidate for freeUnused.
            if (loadState[i] != 1)
                loadState[i] = 0;
        }
        // Image sheets get the same marking.
        ImageCache.markUnused();
    }
    
    /**
     * 释放所有标记为未使用的精灵
     * <p>
     * 在场景加载完成后调用。关键精灵（loadState==1）不会被释放。
     * </p>
     */
    public static void freeUnused()
    {
        for (int i = 0; i < loadState.length; i++)
        {
            // Only loaded entries in state 0 are released. Inner arrays are nulled before outer
            // ones, and the emptied slot makes getSprite reload the sprite from the archive.
            if (loadState[i] == 0 && cache[i] != null) // sprite has not been used
            {
                Sprite s = cache[i];
                s.frameLeft = null;
                s.frameTop = null;
                s.frameRight = null;
                s.frameBottom = null;

                for (int j = 0; j < s.frameParts.length; j++)
                    s.frameParts[j] = null;
                s.frameParts = null;

                for (int j = 0; j < s.partTiles.length; j++)
                {
                    s.partTiles[j] = null;
                    s.partOffsetX[j] = null;
                    s.partOffsetY[j] = null;
                }
                s.partTiles = null;
                s.partOffsetX = null;
                s.partOffsetY = null;

                s.partCounts = null;
                s.frameTimes = null;

                s.renderer = null;
                cache[i] = null;
            }
        }
        // The image cache runs its own sweep after the sprites have dropped their renderer
        // references.
        ImageCache.freeUnused();
    }
    
    /**
     * 检查精灵是否被锁定（关键精灵）
     * 
     * @param idx 精灵索引
     * @param l 未使用
     * @return 如果精灵被锁定返回true，否则返回false
     */
    public static boolean isLocked(int idx, int l) {
        // True only for state 1, the level that markUnused never resets.
        if (loadState[idx] == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * 获取精灵实例（从缓存或加载）
     * 
     * @param idx 精灵索引
     * @return 精灵实例
     * @see #load(int, int)
     */
    public static Sprite getSprite(int idx) {
        // A miss loads with level 1, so a sprite first fetched here becomes locked and is never
        // freed by freeUnused. If loading throws before the sprite is cached, the exception is
        // printed and null is returned.
        if (cache[idx] == null) {
            try {
                load(idx, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cache[idx];
    }
    
    /**
     * 加载精灵资源
     * <p>
     * 从资源文件读取精灵数据，包括部件结构、帧动画、碰撞框等信息。
     * </p>
     * 
     * @param idx 精灵索引
     * @param loadLev 加载级别（1=关键精灵，不会被自动释放）
     * @return 精灵实例
     * @throws IOException 如果加载失败
     */
    public static Sprite load(int idx, int loadLev) throws IOException {
        if (cache[idx] != null) {
            // On a cache hit, the state is set to loadLev unless the sprite is already locked, and
            // its image sheet is marked used at the same level.
            if (loadState[idx] != 1) {
                loadState[idx] = loadLev;
            }
        	ImageCache.markUsed(cache[idx].resourceId, loadLev);
            return cache[idx];
        }
        
        final Sprite s = new Sprite();
        // Each sprite is a numbered entry in the /res/a.bin archive.
        InputStream is = ImageLoader.openEntry("/res/a.bin",idx);

        // Layout: one skipped byte, the image resource number, the part groups, the frames, and
        // finally origin and size.
        ImageLoader.readByte(is);
        s.resourceId = (short)ImageLoader.readByte(is);

        // read parts list
        s.groupCount = ImageLoader.readShort(is);
        s.partCounts = new short[s.groupCount];
        s.partTiles = new short[s.groupCount][];
        s.partOffsetX = new byte[s.groupCount][];
        s.partOffsetY = new byte[s.groupCount][];
        for (int i = 0; i < s.groupCount; i++) {
            // Each part is a short tile id followed by signed byte x and y offsets, so offsets
            // range from -128 to 127.
            s.partCounts[i] = ImageLoader.readShort(is);
            if (s.partCounts[i] < 0)
            {
                System.out.println(1);
            }
            s.partTiles[i] = new short[s.partCounts[i]];
            s.partOffsetX[i] = new byte[s.partCounts[i]];
            s.partOffsetY[i] = new byte[s.partCounts[i]];

            for (int j = 0; j < s.partCounts[i]; j++) {
                s.partTiles[i][j] = (short)ImageLoader.readShort(is);
                s.partOffsetX[i][j] = (byte)ImageLoader.readByte(is);
                s.partOffsetY[i][j] = (byte)ImageLoader.readByte(is);
            }
        }

        // read frames
        s.frameCount = ImageLoader.readShort(is);
        s.frameLeft = new byte[s.frameCount];
        s.frameTop = new byte[s.frameCount];
        s.frameRight = new byte[s.frameCount];
        s.frameBottom = new byte[s.frameCount];
        s.hitLeft = new byte[s.frameCount];
        s.hitTop = new byte[s.frameCount];
        s.hitRight = new byte[s.frameCount];
        s.hitBottom = new byte[s.frameCount];
        s.frameTimes = new short[s.frameCount];
        s.frameParts = new short[s.frameCount][];
        for (int i = 0; i < s.frameCount; i++) {
            s.frameLeft[i] = (byte)ImageLoader.readByte(is);
            s.frameTop[i] = (byte)ImageLoader.readByte(is);
            s.frameRight[i] = (byte)ImageLoader.readByte(is);
            s.frameBottom[i] = (byte)ImageLoader.readByte(is);

            // The hit box is optional per frame: a flag byte above 0 means four bytes follow;
            // otherwise the box is all zeros.
            byte hasHitRect = (byte)ImageLoader.readByte(is);
            if (hasHitRect > 0) {
                s.hitLeft[i] = (byte)ImageLoader.readByte(is);
                s.hitTop[i] = (byte)ImageLoader.readByte(is);
                s.hitRight[i] = (byte)ImageLoader.readByte(is);
                s.hitBottom[i] = (byte)ImageLoader.readByte(is);
            } else {
                s.hitLeft[i] = 0;
                s.hitTop[i] = 0;
                s.hitRight[i] = 0;
                s.hitBottom[i] = 0;
            }

            // The frame's layer count, followed by one unsigned group index per layer, e.g. byte
            // -1 becomes 255.
            s.frameTimes[i] = ImageLoader.readShort(is);
            s.frameParts[i] = new short[s.frameTimes[i]];
            for (int j = 0; j < s.frameTimes[i]; j++) {
                s.frameParts[i][j] = (short)(ImageLoader.readByte(is));
                if (s.frameParts[i][j] < 0)
                    s.frameParts[i][j] += 256;
            }
        }

        // read other data
        s.originX = ImageLoader.readShort(is);
        s.originY = ImageLoader.readShort(is);
        s.width = ImageLoader.readShort(is);
        s.height = ImageLoader.readShort(is);

        // The sprite is cached before its renderer is fetched and before its state is set.
        cache[idx] = s; // cache the sprite to be used later

        is.close();
        
        // The renderer comes from ImageCache by resource number and the same load level.
        s.renderer = ImageCache.getRenderer(s.resourceId, loadLev);
        loadState[idx] = loadLev;
        return s;

    }
}
