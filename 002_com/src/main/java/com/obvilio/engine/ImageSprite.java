/*
 * Tile-sheet renderer built on one PNG. load reads each tile's rectangle within the sheet, and the
 * draw methods blit the whole sheet at an offset so the chosen tile lands at (x, y), with a clip
 * rectangle limiting output to that tile. Mirroring comes from XOR-ing a sprite-level flag (bits
 * 31/30 of idx) with a per-tile flag (bits 15/14) and passing the matching DirectGraphics flip
 * constant; that constant mirrors the whole sheet and so moves the tile within it. The flip flags
 * are written into static ImageCache fields on every call, so they are scratch values shared by
 * all instances.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.util.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片类型精灵 - 由单个或多个图片组成的精灵。
 * <p>
 * 继承自 ImageCache，使用 Image 作为图块来源，
 * 通过 DirectGraphics 绘制翻转后的图块。
 * </p>
 * 
 */
public final class ImageSprite extends ImageCache
{
    static { int[][] flipTable = {{0,2,1,3},{5,4,7,6},{3,1,2,0},{6,7,4,5}}; }
    /** 动画帧图像数组 */
    private Image[] images;

    /**
     * 构造图片精灵（私有构造）
     */
    private ImageSprite() {}


    /**
     * 绘制精灵
     * <p>
     * 根据帧索引绘制精灵，支持翻转和镜像。
     * </p>
     * 
     * @param g 图形上下文
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param idx 帧索引（包含翻转标记：0x80000000=X翻转，0x40000000=Y翻转）
     * @param imgIdx 图像索引
     */
    public final void drawSprite(Graphics g, int x, int y, int idx,int imgIdx) {
    	int manip = 0;
        // The low 12 bits select the tile; the flag bits above them are read separately.
        final int tile = idx & 0xfff;
        int drawX, drawY;

        // 精灵翻转标记与图块自身翻转标记异或后决定实际翻转方向
    	ImageCache.spriteFlipX = (idx>>31) & 1;
    	ImageCache.tileFlipX = (idx>>15) & 1;
        // A mirrored sheet puts the tile at imageWidth - tileX - tileWidth, and the offset
        // accounts for this. With a sprite flip, x becomes the tile's right edge. For example,
        // imageWidth=128, tileX=32, width 16 and x=100 give drawX 4 and a clip at 84, so the
        // mirrored tile (sheet 80..96) lands at 84..100.
        if ((ImageCache.spriteFlipX ^ ImageCache.tileFlipX)!= 0) {
            manip = 0x2000;// DirectGraphics.FLIP_HORIZONTAL;
            if (ImageCache.spriteFlipX > 0) {
                drawX = x - (imageWidth - tileX[tile]);
                x -= tileWidth[tile];
            } else {
                drawX = x - (imageWidth - tileX[tile] - tileWidth[tile]);
            }
        } else {
            // No mirroring is needed here. For example, tileX=32 and x=100 give drawX 68, so sheet
            // column 32 lands at 100. When both flags are set they cancel out, but the tile still
            // moves left of x like any sprite-flipped tile.
            drawX = x - tileX[tile];
            if (ImageCache.spriteFlipX > 0 && ImageCache.tileFlipX > 0) {
                drawX -= tileWidth[tile];
                x -= tileWidth[tile];
            }
        }

        ImageCache.spriteFlipY = (idx>>30) & 1;
        ImageCache.tileFlipY = (idx>>14) & 1;
        // Vertical handling repeats the horizontal logic, using heights and bits 30/14.
        if ((ImageCache.spriteFlipY ^ ImageCache.tileFlipY)!= 0) {
            manip |= 0x4000;// DirectGraphics.FLIP_VERTICAL;
            if (ImageCache.spriteFlipY > 0) {
                drawY = y - (imageHeight - tileY[tile]);
                y -= tileHeight[tile];
            } else {
                drawY = y - (imageHeight - tileY[tile] - tileHeight[tile]);
            }
        } else {
            drawY = y - tileY[tile];
            if (ImageCache.spriteFlipY > 0 && ImageCache.tileFlipY > 0) {
                drawY -= tileHeight[tile];
                y -= tileHeight[tile];
            }
        }
    	final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The clip leaves only the tile's rectangle visible from the full-sheet draw.
        g.setClip(x, y, tileWidth[tile], tileHeight[tile]);
    	dg.drawImage(images[imgIdx], drawX, drawY, 0, manip);
    }
    
    /**
     * 绘制精灵（带裁剪）
     * 
     * @param g 图形上下文
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param idx 帧索引（包含翻转标记）
     * @param anchor 未使用
     * @param cx 裁剪区域X坐标
     * @param cw 裁剪区域宽度
     */
    public final void drawSpriteClipped(Graphics g, int x, int y, int idx,int anchor, int cx, int cw) {
        int manip = 0;
        final int tile = idx & 0xfff;
        int drawX, drawY;

        // Flip and offset handling is the same as in drawSprite.
        ImageCache.spriteFlipX = (idx>>31) & 1;
        ImageCache.tileFlipX = (idx>>15) & 1;
        if ((ImageCache.spriteFlipX ^ ImageCache.tileFlipX)!= 0) {
            manip = 0x2000;// DirectGraphics.FLIP_HORIZONTAL;
            if (ImageCache.spriteFlipX > 0) {
                drawX = x - (imageWidth - tileX[tile]);
                x -= tileWidth[tile];
            } else {
                drawX = x - (imageWidth - tileX[tile] - tileWidth[tile]);
            }
        } else {
            drawX = x - tileX[tile];
            if (ImageCache.spriteFlipX > 0 && ImageCache.tileFlipX > 0) {
                drawX -= tileWidth[tile];
                x -= tileWidth[tile];
            }
        }

        ImageCache.spriteFlipY = (idx>>30) & 1;
        ImageCache.tileFlipY = (idx>>14) & 1;
        if ((ImageCache.spriteFlipY ^ ImageCache.tileFlipY)!= 0) {
            manip |= 0x4000;// DirectGraphics.FLIP_VERTICAL;
            if (ImageCache.spriteFlipY > 0) {
                drawY = y - (imageHeight - tileY[tile]);
                y -= tileHeight[tile];
            } else {
                drawY = y - (imageHeight - tileY[tile] - tileHeight[tile]);
            }
        } else {
            drawY = y - tileY[tile];
            if (ImageCache.spriteFlipY > 0 && ImageCache.tileFlipY > 0) {
                drawY -= tileHeight[tile];
                y -= tileHeight[tile];
            }
        }
        // Tiles lying entirely outside the 240x320 screen are skipped.
        if (x > 240 || x + tileWidth[tile] < 0 || y > 320 || y + tileHeight[tile] < 0)
            return;
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int cx2,cy2,cw2,ch2;
        // Output is limited horizontally to cx..cx+cw at the tile's full height. For example,
        // cx=50, cw=100 and a tile at x=40 with width 20 give a clip of 50..60, showing the tile's
        // right half.
        cx2 = (x < cx) ? cx : x;
        cy2 =  y;
        ch2 = tileHeight[tile];
        if (x + tileWidth[tile] > cx + cw)
            cw2 = (cx + cw - cx2);
        else if (x > cx)
            cw2 = tileWidth[tile];
        else if (x + tileWidth[tile] > cx)
            cw2 = (x + tileWidth[tile] - cx);
        else
            cw2 = 0;
        g.setClip(cx2, cy2, cw2, ch2);
        dg.drawImage(images[0], drawX, drawY, 0, manip);
    }
    /**
     * 释放资源
     */
    public final void dispose()
    {
        // Drops the tile tables and image references so they can be collected; the sprite cannot
        // draw afterwards.
        tileX = tileY = tileWidth = tileHeight = null;
        for (int i = 0; i < images.length; i++)
            images[i] = null;
        images = null;
    }
    
    /**
     * 加载图片精灵
     * 
     * @param is 输入流
     * @param resId 资源ID
     * @return 图片精灵实例
     * @throws IOException 如果读取失败
     */
    protected static ImageCache load(InputStream is, int resId) throws IOException
    {
        final ImageSprite ts = new ImageSprite();
        // Stream layout: one skipped byte, a tile count, then for each tile two shorts for its
        // sheet position and two bytes for its width and height.
        ImageLoader.readByte(is);
        ts.tileCount = ImageLoader.readShort(is);

        ts.tileX = new short[ts.tileCount];
        ts.tileY = new short[ts.tileCount];
        ts.tileWidth = new short[ts.tileCount];
        ts.tileHeight = new short[ts.tileCount];

        for (int i = 0; i < ts.tileCount; i++)
        {
            ts.tileX[i] = ImageLoader.readShort(is);
            ts.tileY[i] = ImageLoader.readShort(is);
            ts.tileWidth[i] = (short)ImageLoader.readByte(is); // width
            // Width and height are unsigned bytes; adding 256 to a negative value maps it into
            // 0..255, e.g. -56 becomes 200.
            if (ts.tileWidth[i] <0)
                ts.tileWidth[i] += 256;
            ts.tileHeight[i] = (short)ImageLoader.readByte(is); // height
            if (ts.tileHeight[i] <0)
                ts.tileHeight[i] += 256;
        }

        // An image-count byte, followed by two shorts when the count is above 1; those shorts are
        // read but not stored.
        ts.imageCount = (byte)ImageLoader.readByte(is);
        ts.images = new Image[ts.imageCount];

        
	    if (ts.imageCount > 1)
	    {
	    	ImageLoader.readShort(is);
	    	ImageLoader.readShort(is);
	    }
        
        // Pixels come from a separate PNG resource named after resId, not from the metadata
        // stream.
        InputStream im = ImageLoader.openResource("/res/" + resId + ".png");
        
        for (int i = 0; i < 1; i += 1)
        {
	        ts.images[i] = Image.createImage(im);
        }

        // Both streams are closed here, so the caller cannot read more from is.
        im.close();
        is.close();

        // The sheet's dimensions feed the mirrored-offset math in the draw methods.
        ts.imageWidth = ts.images[0].getWidth();
        ts.imageHeight = ts.images[0].getHeight();

        return ts;
    }
}
