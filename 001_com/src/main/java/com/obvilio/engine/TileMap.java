/*
 * Draws a scrolling tile map, optionally over a repeating background layer, and answers per-point
 * tile queries for the same map. load reads the map and background resources and swaps in their
 * images when the image ids change. It also creates, only once, a static off-screen buffer
 * slightly larger than the view. paint treats that buffer as a ring: it redraws only the cell rows
 * and columns that scrolled into range since the last call, tracked in the static clip fields. It
 * then copies the buffer to the screen in up to four pieces where the ring wraps. getTileAt reads
 * a separate, finer tile grid whose rows are stored empty, full or run-length encoded.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ResourceReader;

public final class TileMap {
    /**
     * Size of the query tiles used by getTileAt; each drawing cell is cellWidth / tileWidth tiles
     * across.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Pixel size of one drawn map cell; the buffer and all paint coordinates are aligned to it.
     */
    public int cellWidth;
    public int cellHeight;

    // 图片声明
    // 地图声明
    private Image tileImage;    // 地片图片
    /**
     * Static, so the id of the last loaded tile image is shared by all instances; load compares
     * against it to decide whether to reload.
     */
    private static int tileImageId;    // 地片图片资源ID
    private int tileColumns;    // 地片图片列数
    private int pixelWidth;     // map的像素宽
    private int pixelHeight;    // map的像素高
    /**
     * One array per tile row, where element 0 is the kind: 0 empty, 1 full, anything else
     * run-length. A full row holds one value per tile column from element 1. A run row holds
     * (value, count) pairs from element 2, and its element 1 is unused.
     */
    private byte[][] tileBlocks;// 单元地图块
    private byte[][] expandedBlocks;
    private int subCellsX;      // 单元地图块列数
    private int subCellsY;      // 单元地图块行数
    private byte[] mapData;     // 地图数据，其实是地片index
    private int mapWidth;       // 地图由多少单元宽度 = pixelWidth / cellWidth
    private int mapHeight;      // 地图由多少单元高度 = pixelHeight / cellHeight
    private int resourceId;

    // 背景板声明
    private static int overlayImageId;
    private Image overlayImage;
    private int overlayColumns;         // 背景板 块表列数
    private int overlayCols;            // 背景板由多少块组成
    private int overlayRows;            // 背景板由多少块组成
    private int overlayTileWidth;       // 背景板 块宽度
    private int overlayTileHeight;      // 背景板 块高度
    private byte[] overlayData;         // 背景板 数据

    // 其他显示变量
    private int viewX;
    private int viewY;
    private int viewWidth  = 128;   // 实际绘制地图的宽度
    private int viewHeight = 149;   // 实际绘制地图的高度
    /**
     * Static and shared by every TileMap, these hold the cell-aligned world range currently drawn
     * into the buffer; a clipX0 below 0 forces a full redraw.
     */
    private static int clipX0;      // 当前帧缓冲与上一帧缓冲的差异位置
    private static int clipY0;
    private static int clipX1;
    private static int clipY1;
    /**
     * Created by the first load and kept for all later maps, so its size follows the cell size of
     * that first map.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;

    /**
     * Only the value 2 turns on drawing the background layer; load reads the background resource
     * in every mode.
     */
    private int layerMode;  // 层级模式，为2时同时绘制背景板

    /**
     * The arguments are not stored; all sizes come from load.
     */
    public TileMap(int width, int height) {
        super();
    }
    
    
    /**
     * 设定显示视角位置
     * @param viewX
     * @param viewY
     */
    public final void setViewPosition(int viewX, int viewY) {
        // Only stores the position, which paint reads. paint assumes non-negative coordinates,
        // since % on a negative value gives a negative buffer offset.
        this.viewX = viewX;
        this.viewY = viewY;
    }

    /**
     * 强制重刷缓冲
     */
    public static void resetClip() {
        // paint redraws the whole buffer only when clipX0 is negative, so call this after a load
        // or a jump of the view.
        clipX0 = -1;
        clipY0 = -1;
    }

    public final int getPixelWidth() {
        return pixelWidth;
    }

    public final int getPixelHeight() {
        return pixelHeight;
    }

    /**
     * 绘制地图
     * @param g
     */
    public final void paint(Graphics g) {
        // 修正buffer显示地图
        int x0 = viewX - (viewX % cellWidth);
        int y0 = viewY - (viewY % cellHeight);
        int x1 = viewX + bufferWidth - cellWidth;
        x1 = x1 - (x1 % cellWidth);
        int y1 = viewY + bufferHeight - cellHeight;
        y1 = y1 - (y1 % cellHeight);
        if (clipX0 < 0) {
            drawLayer(bufferGraphics, x0, y0, x1, y1);
            clipX0 = x0;
            clipY0 = y0;
            clipX1 = x1;
            clipY1 = y1;
        }

        // 横向滚屏
        int mx0, my0, mx1, my1;
        // After a move right, only the columns past the old right edge are drawn; after a move
        // left, only those before the old left edge. Going from 32..160 to 48..176 draws just the
        // column at 176, into the ring slot the column at 32 used.
        if (clipX0 != x0) {
            if (clipX0 < x0) {
                mx0 = clipX1 + cellWidth;
                mx1 = x1;
            } else {
                mx0 = x0;
                mx1 = clipX0 - cellWidth;
            }
            // redraw new area
            drawLayer(bufferGraphics, mx0, y0, mx1, y1);
            clipX0 = x0;
            clipX1 = x1;
        }
        // 纵向滚屏
        if (clipY0 != y0) {
            if (clipY0 < y0) {
                my0 = clipY1 + cellHeight;
                my1 = y1;
            } else {
                my0 = y0;
                my1 = clipY0 - cellHeight;
            }
            // redraw new area
            drawLayer(bufferGraphics, x0, my0, x1, my1);
            clipY0 = y0;
            clipY1 = y1;
        }

        // 按buffer的环绕情况分段复制到屏幕
        x0 = viewX % bufferWidth;
        y0 = viewY % bufferHeight;
        x1 = (viewX + viewWidth) % bufferWidth;
        y1 = (viewY + viewHeight) % bufferHeight;
        if (x1 > x0) {
            if (y1 > y0) {
                drawBufferSegment(g, x0, y0, viewWidth, viewHeight, 0, 0);
            } else {
                drawBufferSegment(g, x0, y0, viewWidth, viewHeight - y1, 0, 0);
                drawBufferSegment(g, x0, 0, viewWidth, y1, 0, viewHeight - y1);
            }
        } else {
            if (y1 > y0) {
                // Horizontal wrap example: bufferWidth 144, viewX 100 and viewWidth 128 give x0 =
                // 100 and x1 = 84. The first copy takes 44 pixels from buffer x 100 to screen x 0,
                // and the second takes 84 pixels from buffer x 0 to screen x 44.
                drawBufferSegment(g, x0, y0, viewWidth - x1, viewHeight, 0, 0);
                drawBufferSegment(g, 0, y0, x1, viewHeight, viewWidth - x1, 0);
            } else {
                // When the view wraps both ways, four pieces are copied. The buffer's
                // bottom-right, top-right, bottom-left and top-left corners land at the screen's
                // top-left, bottom-left, top-right and bottom-right.
                drawBufferSegment(g, x0, y0, viewWidth - x1, viewHeight - y1, 0, 0);
                drawBufferSegment(g, x0, 0, viewWidth - x1, y1, 0, viewHeight - y1);
                drawBufferSegment(g, 0, y0, x1, viewHeight - y1, viewWidth - x1, 0);
                drawBufferSegment(g, 0, 0, x1, y1, viewWidth - x1, viewHeight- y1);
            }
        }
        // Leaves the clip at the view rectangle for whatever draws next on g.
        g.setClip(0, 0, viewWidth, viewHeight);
    }


    /**
     * Takes a pixel position in map coordinates and returns the tile value there. Any point on or
     * beyond a map edge, including an x or y of 0, returns 40.
     */
    public final int getTileAt(int x, int y) {
        if ((x <= 0) || (y <= 0) || (x >= this.pixelWidth) || (y >= this.pixelHeight)) {
            // 边界外
            return 40;
        }

        int sx = x / this.tileWidth;
        int sy = y / this.tileHeight;

        // Rows past the tile data and empty rows both read as 0.
        if (sy >= this.tileBlocks.length) {
            // 边界外
            return 0;
        }
        if (this.tileBlocks[sy][0] == 0) {
            return 0;
        }

        try {
            // A full row stores the value for column sx at index sx + 1, after the kind byte.
            if (this.tileBlocks[sy][0] == 1) return this.tileBlocks[sy][sx + 1];
            // For a run row, adds each run's unsigned count until the runs cover column sx, then
            // returns that run's value. With runs (5,3),(7,4) and sx 4, covered goes 3 then 7,
            // pair stops at 6, and element 4, the value 7, is returned.
            int covered = 0;
            int pair = 2;
            do {
                covered += this.tileBlocks[sy][pair + 1];
                if (this.tileBlocks[sy][pair + 1] < 0) covered += 0x100;
                pair += 2;
            } while (covered < (sx + 1));

            return this.tileBlocks[sy][pair - 2];

        } catch(Exception e) {
            // An index past the end of the row, such as runs that stop before column sx, is
            // printed and returns 1.
            e.printStackTrace();
            return 1;
        }
    }


    /**
     * 绘制指定区域的图层
     * @param g
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     */
    private void drawLayer(Graphics g, int x0, int y0, int x1, int y1) {
        // Draws every cell whose world origin lies in x0..x1, y0..y1 (cell-aligned and inclusive)
        // into the ring buffer. sx/sy track the same cells in buffer space and wrap to 0 at the
        // buffer edge. They stay aligned because the buffer size is a whole number of cells.
        int mapTiles;
        for(int y=y0, sy=(y0 % bufferHeight); y<=y1; y+=cellHeight) {
            // y 每单元的像素y，sy 每单元的像素y在buffer中的位置
            for(int x=x0, sx=(x0 % bufferWidth); x<=x1; x+=cellWidth) {
                // 先绘制背景板，并忽略地图层中的-1项
                if (layerMode == 2) {
                    int overlayTile;
                    try {
                        // Background indices wrap by overlayCols and overlayRows, so the
                        // background repeats across the map; the tile byte is then made unsigned.
                        int indexX = (x / overlayTileWidth) % overlayCols;
                        int indexY = (y / overlayTileHeight) % overlayRows;
                        int overlayIndex = (indexY * overlayCols) + indexX;
                        overlayTile = this.overlayData[overlayIndex];
                        if (overlayTile < 0) overlayTile += 256;
                    } catch (Exception e) {
                        // An index outside the background data skips this cell, including its map
                        // layer.
                        continue;
                    }

                    // Clips to one background tile, then offsets the sheet so that tile
                    // (sourceCol, sourceRow) lands at (sx, sy).
                    g.setClip(sx, sy, overlayTileWidth, overlayTileHeight);
                    int sourceCol = overlayTile % overlayColumns;
                    int sourceRow = overlayTile / overlayColumns;
                    g.drawImage(overlayImage, sx - (sourceCol * overlayTileWidth),
                            sy - (sourceRow * overlayTileHeight),
                            Graphics.TOP | Graphics.LEFT);
                }

                // 地图层处理
                try {
                    // Map cells are indexed row by row, using mapWidth as the row length.
                    int mapRow = y / cellHeight;
                    int mapCol = x / cellWidth;
                    int cellIndex = (mapRow * mapWidth) + mapCol;
                    mapTiles = this.mapData[cellIndex];
                    if (mapTiles < -1) mapTiles += 256;    // 转为无符号值，-1保留表示空
                } catch (Exception e) {
                    // Cells outside mapData are skipped.
                    continue;
                }
                // A value of -1 draws nothing, so the background, or whatever the buffer already
                // held at that spot, stays visible.
                if (mapTiles != -1) {
                    g.setClip(sx, sy, cellWidth, cellHeight);
                    // Finds the tile's place on the sheet. With tileColumns 8, tile 19 is column
                    // 3, row 2, so with 16-pixel cells the sheet is drawn at (sx-48, sy-32) under
                    // a one-cell clip.
                    int tpx = mapTiles % tileColumns;
                    int tpy = mapTiles / tileColumns;
                    g.drawImage(tileImage,
                            sx - (tpx * cellWidth),
                            sy - (tpy * cellHeight),
                            Graphics.TOP | Graphics.LEFT);
                }
                sx += cellWidth;
                if (sx >= bufferWidth) sx = 0;
            }
            sy += cellHeight;
            if (sy >= bufferHeight) sy = 0;
        }
    }

    // 把buffer复制到view，支持buffer的环状特性
    private static void drawBufferSegment(Graphics g, int x, int y, int w, int h, int dx, int dy) {
        // Copies the w×h area at buffer (x, y) to screen (dx, dy) by clipping to the target and
        // drawing the whole buffer shifted by (dx-x, dy-y).
        g.setClip(dx, dy, w, h);
        g.drawImage(bufferImage, dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Drops the map's arrays and images and asks for garbage collection, and load must run again
     * before paint or getTileAt. The static buffer and image ids stay, but since tileImage is null
     * the next load reloads the sheet anyway.
     */
    public final void release() {
        for(int k=0; k<tileBlocks.length; k++) {
            tileBlocks[k] = null;
            expandedBlocks[k] = null;
        }
        tileBlocks = null;
        expandedBlocks = null;
        overlayData = null;
        overlayImage = null;
        mapData = null;
        tileImage = null;
        System.gc();
    }
    /**
     * Reads map resourceId from /res/m.bin and returns the tile image id it names, or -1 when the
     * format byte is not 0 or reading fails.
     */
    private int loadMapData() {
        InputStream ir = null;
        try {
            ir = ResourceReader.openStream("/res/m.bin", resourceId);
            int format = ResourceReader.readByte(ir);
            if (format != 0) return -1;

            int imageId = ResourceReader.readByte(ir);
            // The layout is: image id, map size in cells (shorts), cell size (bytes), then one
            // tile byte per cell, row by row. After those come the query tile size and one encoded
            // row per tile row.
            this.mapWidth = ResourceReader.readShort(ir);
            this.mapHeight = ResourceReader.readShort(ir);
            this.cellWidth = ResourceReader.readByte(ir);
            this.cellHeight = ResourceReader.readByte(ir);
            this.mapData = new byte[this.mapWidth * this.mapHeight];
            this.pixelWidth = this.cellWidth * this.mapWidth;
            this.pixelHeight = this.cellHeight * this.mapHeight;
            ir.read(this.mapData);

            this.tileWidth  = ResourceReader.readByte(ir);
            this.tileHeight = ResourceReader.readByte(ir);

            // The tile grid is subCellsX times finer than the cell grid: with 16-pixel cells and
            // 8-pixel tiles, a 20-cell-wide map has 40 tile columns.
            this.subCellsX  = this.cellWidth / this.tileWidth;
            this.subCellsY  = this.cellHeight / this.tileHeight;
            int  tileCols = this.mapWidth * this.subCellsX;
            int  tileRows = this.mapHeight  * this.subCellsY;
            this.tileBlocks = new byte[tileRows][];
            for(int row=0; row<tileRows; row++) {
                // Each row starts with a kind byte: 0 means empty and 1 means full with tileCols
                // values. Any other value means a run row, whose unsigned run count precedes that
                // many pairs.
                int meta = ResourceReader.readByte(ir);
                if (meta == 0) {
                    // empty rows
                    this.tileBlocks[row] = new byte[1];
                    this.tileBlocks[row][0] = 0; // meta
                } else if (meta == 1) {
                    // full rows
                    this.tileBlocks[row] = new byte[tileCols + 1];
                    ir.read(this.tileBlocks[row], 1, tileCols);
                    this.tileBlocks[row][0] = 1; // meta
                } else {
                    int runCount = ResourceReader.readByte(ir);
                    if (runCount < 0) runCount += 256;
                    // Elements 0 and 1 come before the pairs, matching getTileAt, which starts
                    // reading at index 2.
                    this.tileBlocks[row] = new byte[2 + (runCount * 2)];
                    ir.read(this.tileBlocks[row], 2, runCount * 2);
                    this.tileBlocks[row][0] = 2; // meta
                }
            }

            // 将每行的游程数据展开为逐tile的数据
            this.expandedBlocks = new byte[this.tileBlocks.length][];
            // Each expanded row is [meta, one value per tile column], as a full row already is, and
            // all empty rows share one zeroed array. The runs (5,3),(7,4) expand to 5,5,5,7,7,7,7.
            int tilesPerRow = this.pixelWidth / this.tileWidth;
            byte[] emptyRow = new byte[tilesPerRow];
            for(int row=0; row<this.tileBlocks.length; row++) {
                if (this.tileBlocks[row][0] == 0) {
                    this.expandedBlocks[row] = emptyRow;
                    continue;
                }
                if (this.tileBlocks[row][0] == 1) {
                    this.expandedBlocks[row] = this.tileBlocks[row];
                    continue;
                }
                byte[] expanded = new byte[tilesPerRow + 1];
                expanded[0] = this.tileBlocks[row][0];

                // rowlen is the last tile position covered so far (counting from 1), and pf is the
                // current pair. Passing rowlen moves to the next pair and adds its unsigned count.
                int rowlen = 0;
                int pf = 0;
                for(int read=1; read <= tilesPerRow; read++) {
                    if (read > rowlen) {
                        pf += 2;
                        rowlen += this.tileBlocks[row][pf + 1] & 0xff;
                    }
                    expanded[read] = this.tileBlocks[row][pf];
                }
                this.expandedBlocks[row] = expanded;
            }

            return imageId;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (ir != null) {
                try { ir.close(); } catch (Exception ce) { }
            }
        }
    }


    /**
     * 加载地图，或包括背景板
     * @param mapId
     * @param overlayId
     * @param layer
     */
    public final void load(int mapId, int overlayId, int layer) {
        try {
            // Loads the map, then the background with id overlayId, then creates the buffer if
            // none exists. An exception at any step is printed and leaves the later steps undone.
            this.layerMode = layer;
            this.resourceId = mapId;
            int imageId = loadMapData();

            // The tile sheet is reloaded only when this instance has none, or when the id differs
            // from the one last loaded by any instance.
            if (this.tileImage == null || tileImageId != imageId) {
                tileImageId = imageId;
                this.tileImage = null;
                this.tileImage = ResourceReader.loadImage("/res/fpng.bin", imageId);
            }
            // Sheet columns are counted in cell widths, since drawLayer cuts cells of cellWidth
            // from the sheet.
            this.tileColumns = this.tileImage.getWidth() / this.cellWidth;

            InputStream stream = ResourceReader.openStream("/res/bm.bin", overlayId);
            // 首字节未使用
            ResourceReader.readByte(stream);
            // Background layout after the skipped byte: image id, size in tiles (shorts), tile
            // size (bytes), then one tile byte per tile.
            imageId = ResourceReader.readByte(stream);
            this.overlayCols = ResourceReader.readShort(stream);
            this.overlayRows = ResourceReader.readShort(stream);
            this.overlayTileWidth  = ResourceReader.readByte(stream);
            this.overlayTileHeight = ResourceReader.readByte(stream);
            this.overlayData = new byte[this.overlayCols * this.overlayRows];
            stream.read(this.overlayData);
            stream.close();

            if (this.overlayImage == null || overlayImageId != imageId) {
                overlayImageId = imageId;
                this.overlayImage = null;
                this.overlayImage = ResourceReader.loadImage("/res/bpng.bin", imageId);
            }
            this.overlayColumns = this.overlayImage.getWidth() / this.overlayTileWidth;

            if (bufferImage == null) {
                // buffer用于缓冲当前屏幕所要绘制的块对象，这样之后的paint操作可以从buffer中拿取图像信息
                int  bfw, bfh;
                // The buffer is the view rounded up to whole cells plus one more cell, so a view
                // starting mid-cell still fits. A view width of 128 with 16-pixel cells gives 144,
                // and a height of 149 gives 144 + 32 = 176.
                bfw = (viewWidth % cellWidth == 0)
                        ? viewWidth + cellWidth
                                : (viewWidth - (viewWidth % cellWidth)) + (2 * cellWidth);
                bfh = (viewHeight % cellHeight == 0)
                        ? viewHeight    + cellHeight
                                : (viewHeight - (viewHeight % cellHeight)) + (2 * cellHeight);

                bufferImage = Image.createImage(bfw, bfh);
                bufferGraphics = bufferImage.getGraphics();
                bufferWidth = bufferImage.getWidth();
                bufferHeight = bufferImage.getHeight();
            }
        } catch (Exception woe) {
            woe.printStackTrace();
        }
    }
}
