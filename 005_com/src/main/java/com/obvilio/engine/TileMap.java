/*
 * Holds a level's tile grid loaded from /res/m.bin and draws it through a static off-screen buffer
 * that wraps around in both directions. Each map cell has a base tile (tileAttributes) and an
 * overlay tile (tileTypes), both indices into one tile sheet, plus a coarser logic grid (tiles)
 * that getTile reads and the set, mark, clear and erase methods change. paint keeps the buffer
 * filled for the cell range around viewX/viewY, redrawing only newly exposed rows and columns,
 * then copies it to the screen in up to four pieces. Edits redraw their single cell when it lies
 * in that buffered range. load must run before paint, and reset forces a full redraw.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.game.BattleScene;
import com.obvilio.game.GameScreen;

public final class TileMap {
    // 地图绘图区域
    private int viewWidth = 240;
    /**
     * View size in pixels; load sizes the buffer from these values and paint copies this much of
     * it.
     */
    private int viewHeight = 272;
    private int viewX;
    private int viewY;

    // 地图数据
    private byte[][] tiles; // 第一个数据表示是否有外部索引数组
    /**
     * Logic cell size in pixels, read after the tile grids; getTile and the edit methods divide
     * pixel coordinates by these values.
     */
    public int tileColumnWidth;
    public int tileRowHeight;
    public int halfWidth;
    public int halfHeight;
    private int mapColumns;
    private int mapRows;
    private int cellWidth;
    private int cellHeight;

    // 字块索引图像
    private static Image tileImage;
    /**
     * Tile-sheet columns (sheet width / cellWidth), used to turn a tile index into a position on
     * the sheet.
     */
    private int tilesPerRow; // 图像中每行的字块数

    // tile指集合
    private byte[] tileAttributes;
    /**
     * Overlay tile per cell, row-major with mapColumns per row; -1 means nothing is drawn.
     */
    private byte[] tileTypes;

    /**
     * Indexed by the type argument of setTile, so type must be 0..7.
     */
    private static final byte[] tileOffsets = {96, 97, 98, 102, 103, 104, 99, 100};

    // 离屏缓冲区保存上次渲染信息
    private int dirtyLeft;
    /**
     * Map pixel bounds of the cell range held in the buffer, cell-aligned and inclusive; dirtyLeft
     * below 0 means the buffer holds nothing yet.
     */
    private int dirtyTop;
    private int dirtyRight;
    private int dirtyBottom;

    // 离屏地图缓冲区
    private static Image bufferImage;
    /**
     * Static, so the buffer and its Graphics outlive a single map and are created only while still
     * null.
     */
    private static Graphics bufferGraphics;

    /**
     * Set to the palette byte of the last loaded map; it selects a row of directionOffsets and,
     * when it is 1, turns off item drawing.
     */
    private static int editMode = 0;

    public TileMap(int columnWidth, int rowHeight) {

    }

    public final void setPosition(int left, int top) {
        viewX = left;
        viewY = top;
    }

    /**
     * Moves the view up 2 pixels per call and wraps to 33*28 below 0; does nothing while the
     * battle dialog is shown.
     */
    public final void setScrollX(int x) {
        if (BattleScene.instance.dialogShown) return;
        viewX = x;

        viewY = viewY - 2;

        if (viewY < 0) {
            viewY = 33 * 28;
        }
    }

    // 重置TileMap的状态
    public final void reset() {
        // When GameScreen.checkBuildA() is true, the buffered range is kept as it is.
        if (GameScreen.checkBuildA()) return;

        // dirtyLeft below 0 makes the next paint redraw the whole buffer.
        dirtyLeft = -1;
        dirtyTop = -1;
    }

    public final int getPixelWidth() {
        return cellWidth * mapColumns;
    }

    public final int getPixelHeight() {
        return cellHeight * mapRows;
    }

    // 将tiles绘制到缓存,然后将缓存绘制到屏幕上的视野区
    public final void paint(Graphics graphics) {
        int xLeft = viewX;
        int yTop = viewY;
        int w = viewWidth;
        int h = viewHeight;

        int newLeft;
        int newTop;
        int newRight;
        int newBottom;
        int startX;
        int startY;

        // 离屏缓存的大小
        int bufferWidth = bufferImage.getWidth();
        int bufferHeight = bufferImage.getHeight();

        bufferGraphics.setColor(0x00ffffff);

        // 预读离屏缓存的边界区域
        newLeft = xLeft - xLeft % cellWidth;
        newTop = yTop - yTop % cellHeight;
        // The range covers exactly the buffer size: with viewX 37, cellWidth 16 and buffer width
        // 256, newLeft is 32 and newRight is 277 - 5 = 272, which is sixteen cell columns from 32
        // through 272.
        newRight = (xLeft + bufferWidth - cellWidth) - (xLeft + bufferWidth - cellWidth) % cellWidth;
        newBottom = (yTop + bufferHeight - cellHeight) - (yTop + bufferHeight - cellHeight) % cellHeight;

        // 第一次绘图,将整个区域绘制到缓存
        if (dirtyLeft < 0) {
            drawRegion(bufferGraphics, newLeft, newTop, newRight, newBottom, bufferWidth, bufferHeight);

            dirtyLeft = newLeft;
            dirtyTop = newTop;
            dirtyRight = newRight;
            dirtyBottom = newBottom;
        }

        // 更新水平方向新露出的区域
        if (dirtyLeft != newLeft) {
            // Only the exposed columns are drawn, over the new full vertical range. For example,
            // moving right from dirtyRight 256 to newRight 272 draws just the column at 272, which
            // lands at buffer x 16, where map column 16 used to sit.
            boolean scrollingRight = dirtyLeft < newLeft;

            startX = (scrollingRight) ? (dirtyRight + cellWidth) : newLeft;

            int endX;

            if (scrollingRight) {
                endX = newRight;
            } else {
                endX = dirtyLeft - cellWidth;
            }

            drawRegion(bufferGraphics, startX, newTop, endX, newBottom, bufferWidth, bufferHeight);

            dirtyLeft = newLeft;
            dirtyRight = newRight;
        }

        // 更新垂直方向新露出的区域
        if (dirtyTop != newTop) {
            // Runs after the horizontal update, so it uses the already updated horizontal range
            // newLeft..newRight.
            boolean scrollingDown = dirtyTop < newTop;

            startY = (scrollingDown) ? (dirtyBottom + cellHeight) : newTop;

            int endY;

            if (scrollingDown) {
                endY = newBottom;
            } else {
                endY = dirtyTop - cellHeight;
            }

            drawRegion(bufferGraphics, newLeft, startY, newRight, endY, bufferWidth, bufferHeight);

            dirtyTop = newTop;
            dirtyBottom = newBottom;
        }

        // 从缓存中更新,将左侧切图
        // (dstX, dstY)左侧的顶点,最上角为零点
        // 在缓存中的位置(startX,startY),起始点
        startX = xLeft % bufferWidth;
        // Buffer positions are map positions modulo the buffer size, so the view may wrap across
        // the buffer edge.
        startY = yTop % bufferHeight;

        // 在缓存中的结束位置
        int endX = (xLeft + w) % bufferWidth;
        int endY = (yTop + h) % bufferHeight;

        // When the end wraps, the view is split. For example, buffer width 256, viewX 100 and
        // width 240 give startX 100 and endX 84, so buffer x 100..255 (156 px) goes to screen x 0
        // and buffer x 0..83 goes to screen x 156.
        if (endX > startX) {
            if (endY > startY) {
                drawTileImage(graphics, startX, startY, w, h, 0, 0);
            } else {
                drawTileImage(graphics, startX, startY, w, h - endY, 0, 0);
                drawTileImage(graphics, startX, 0, w, endY, 0, h - endY);
            }
        } else {
            if (endY > startY) {
                drawTileImage(graphics, startX, startY, w - endX, h, 0, 0);
                drawTileImage(graphics, 0, startY, endX, h, w - endX, 0);
            } else {
                drawTileImage(graphics, startX, startY, w - endX, h - endY, 0, 0);
                drawTileImage(graphics, startX, 0, w - endX, endY, 0, h - endY);
                drawTileImage(graphics, 0, startY, endX, h - endY, w - endX, 0);
                drawTileImage(graphics, 0, 0, endX, endY, w - endX, h - endY);
            }
        }
        // Leaves the clip at the view rectangle, placed at the origin, for later drawing.
        graphics.setClip(0, 0, w, h);
    }

    // 返回指定坐标的TILE 的TYPE
    // 将坐标转化为行列
    public final int getTile(int col, int row) {
        // Takes pixel coordinates. Points outside the map's pixel area give 1; rows past the tiles
        // array, columns past a tiles row and rows with no data give 0.
        if (col < 0 || row < 0 || col >= getPixelWidth() || row >= getPixelHeight()) {
            return 1;
        }

        // Example: with tileColumnWidth 8, pixel x 20 is column 2, which is stored at tiles[j][3]
        // because element 0 of each row is the data flag.
        int i = col / tileColumnWidth;
        int j = row / tileRowHeight;

        if (j >= tiles.length) {
            return 0;
        }

        if (tiles[j][0] == 0 || i + 1 >= tiles[j].length) {
            return 0;
        }

        return tiles[j][i + 1];
    }

    // 将指定位置的TILE 的值设为value
    public final void setTile(int col, int row, int type, int value) {
        // Takes pixel coordinates. c is shifted by one past the row's flag element, tu/tv are the
        // render cell's top-left pixel, and the tileTypes index wraps pixel positions modulo the
        // map's pixel size.
        int c = col / tileColumnWidth + 1;
        int r = row / tileRowHeight;

        // 获取x y 轴个新字块数 修改
        int tu = col / cellWidth * cellWidth;
        int tv = row / cellHeight * cellHeight;
        int tn = col % (cellWidth * mapColumns);
        int tm;

        // Returns when that index exceeds tileTypes.length or is negative.
        if ((tm = row % (cellHeight * mapRows)) / cellHeight * mapColumns + tn / cellWidth > tileTypes.length ||
                (tm / cellHeight * mapColumns + tn / cellWidth < 0)) {
            return;
        }

        // 还没有进入TileMap 个范围返回
        if (r < 0 || r >= tiles.length) {
            return;
        }

        // A row stored with no data has length 1, so every column is rejected and nothing changes.
        if (c < 0 || c >= tiles[r].length) {
            return;
        }

        // type picks the overlay tile from tileOffsets; value becomes the logic value that getTile
        // reports.
        tileTypes[tm / cellHeight * mapColumns + tn / cellWidth] = tileOffsets[type];
        // The drawRegion call below, with equal start and end, draws exactly that one cell because
        // its loops are inclusive.
        tiles[r][c] = (byte) value;

        // 在屏幕外 不作处理
        if (isOutsideView(tu, tv)) return;

        // 重新渲染中间缓冲区
        drawRegion(bufferGraphics, tu, tv, tu, tv, bufferImage.getWidth(), bufferImage.getHeight());
    }

    // 标记指定位置的TILE
    public final void markTile(int col, int row) {
        // There are no bounds checks here: col and row must lie in the map and on a row that has
        // data. Sets overlay tile 29 and logic value 6.
        int c = col / tileColumnWidth + 1;
        int r = row / tileRowHeight;

        // 获取x y 轴个新字块数 修改
        int tu = col / cellWidth * cellWidth;
        int tv = row / cellHeight * cellHeight;
        int tn = col % (cellWidth * mapColumns);
        int tm = row % (cellHeight * mapRows);

        // 在一维数据中的坐标
        int nIndex = tm / cellHeight * mapColumns + tn / cellWidth;
        tileTypes[nIndex] = 29;
        tiles[r][c] = 6;

        // 在屏幕外 不作处理
        if (isOutsideView(tu, tv)) return;

        // 重新渲染器中间缓冲区
        drawRegion(bufferGraphics, tu, tv, tu, tv, bufferImage.getWidth(), bufferImage.getHeight());
    }

    /**
     * Only the logic value is zeroed; both tile layers stay, and the cell is redrawn. Skipped when
     * GameScreen.checkBuildA() is true.
     */
    public final void clearTile(int col, int row) {
        if (GameScreen.checkBuildA()) return;
        int c = col / tileColumnWidth + 1;
        int r = row / tileRowHeight;

        // 获取x y 轴个新字块数 修改
        int tu = col / cellWidth * cellWidth;
        int tv = row / cellHeight * cellHeight;

        tiles[r][c] = 0;

        // 在屏幕外 不作处理
        if (isOutsideView(tu, tv)) return;

        // 重新渲染器中间缓冲区
        drawRegion(bufferGraphics, tu, tv, tu, tv, bufferImage.getWidth(), bufferImage.getHeight());
    }

    /**
     * Clears the overlay (-1) and the logic value, and resets the base tile to a per-level value
     * chosen by GameScreen.currentLevel; levels not listed, such as 4, keep their base tile.
     */
    public final void eraseTile(int col, int row) {
        int c = col / tileColumnWidth + 1;
        int r = row / tileRowHeight;

        // 获取x y 轴个新字块数 修改
        int tu = col / cellWidth * cellWidth;
        int tv = row / cellHeight * cellHeight;
        int tn = col % (cellWidth * mapColumns);
        int tm = row % (cellHeight * mapRows);

        int nIndex = tm / cellHeight * mapColumns + tn / cellWidth;

        tileTypes[nIndex] = -1;

        switch (GameScreen.currentLevel) {
            case 0:
            case 1:
            case 21:
                tileAttributes[nIndex] = 0;
                break;
            case 2:
                tileAttributes[nIndex] = 59;
                break;
            case 3:
            case 22:
                tileAttributes[nIndex] = 81;
                break;
            case 5:
            case 12:
            case 14:
            case 15:
            case 19:
                tileAttributes[nIndex] = 38;
                break;
            case 6:
            case 17:
            case 18:
                tileAttributes[nIndex] = 5;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                tileAttributes[nIndex] = 77;
                break;
            case 11:
                tileAttributes[nIndex] = 59;
                break;
            case 13:
                tileAttributes[nIndex] = 46;
                break;
            case 16:
                tileAttributes[nIndex] = 47;
                break;
            case 20:
                tileAttributes[nIndex] = 3;
                break;
        }
        tiles[r][c] = 0;

        // 在屏幕外 不作处理
        if (isOutsideView(tu, tv)) return;

        // 重新渲染器中间缓冲区
        drawRegion(bufferGraphics, tu, tv, tu, tv, bufferImage.getWidth(), bufferImage.getHeight());
    }

    // 检测是否在离屏缓存覆盖的区域之外
    private boolean isOutsideView(int col, int row) {
        // Compares a cell's top-left pixel against the inclusive buffered bounds.
        return !(col >= dirtyLeft && row >= dirtyTop && col <= dirtyRight && row <= dirtyBottom);
    }

    // 使用最地图数据缓存最新的地图独到离屏缓冲区中
    private void drawRegion(Graphics graphics, int startX, int startY, int endX, int endY, int areaWidth, int areaHeight) {
        // Walks map pixels from start to end inclusive in cell steps. A parallel buffer position
        // starts at the map position modulo the buffer size and wraps to 0 at its edge, so each
        // map cell always lands at the same buffer spot. Map positions also wrap modulo the map's
        // pixel size when the tile arrays are indexed.
        int drawX;
        int drawY;
        int drawX2;
        int drawY2;

        int m = 0;

        for (drawY = startY % areaHeight, drawY2 = startY; drawY2 <= endY; drawY2 += cellHeight) {
            for (drawX = startX % areaWidth, drawX2 = startX; drawX2 <= endX; drawX2 += cellWidth) {
                byte b1 = -1;

                try {
                    b1 = tileTypes[drawY2 % (cellHeight * mapRows) / cellHeight * mapColumns + (drawX2 % (cellWidth * mapColumns)) / cellWidth];
                } catch (Exception e) {
                    System.out.println("Exception: draw back error :" + e);
                    continue;
                }

                try {
                    int result = tileAttributes[drawY2 % (cellHeight * mapRows) / cellHeight * mapColumns + (drawX2 % (cellWidth * mapColumns)) / cellWidth];

                    // Values below -1 are read as unsigned, so -56 becomes 200; -1 stays -1 and
                    // means there is no base tile.
                    if (tileAttributes[drawY2 % (cellHeight * mapRows) / cellHeight * mapColumns + (drawX2 % (cellWidth * mapColumns)) / cellWidth] < -1) {
                        result += 256;
                    }
                    m = result;
                } catch (Exception e1) {
                }

                if (m != -1) {
                    graphics.setClip(drawX, drawY, cellWidth, cellHeight);
                    // Clipping to the cell and offsetting the whole sheet shows a single tile:
                    // with tilesPerRow 10, tile 23 is sheet column 3, row 2, so the sheet is drawn
                    // 3 cells left and 2 cells up.
                    graphics.drawImage(tileImage, drawX - m % tilesPerRow * cellWidth, drawY - m / tilesPerRow * cellHeight, Graphics.LEFT | Graphics.TOP);
                }

                // The overlay is drawn after the base so that it sits on top.
                if (b1 != -1) {
                    graphics.setClip(drawX, drawY, cellWidth, cellHeight);
                    graphics.drawImage(tileImage, drawX - b1 % tilesPerRow * cellWidth, drawY - b1 / tilesPerRow * cellHeight, Graphics.LEFT | Graphics.TOP);
                }

                // Items are drawn into the buffer for every palette except 1.
                if (editMode != 1) {
                    drawItem(graphics, drawX2, drawY2, drawX, drawY, true);
                }

                drawX += cellWidth;

                if (drawX >= areaWidth) {
                    drawX = 0;
                }
            }
            drawY += cellHeight;
            if (drawY >= areaHeight) {
                drawY = 0;
            }
        }
    }

    // 将缓存中整好的数据绘制到屏幕
    private static void drawTileImage(Graphics graphics, int startX, int startY, int w, int h, int dstX, int dstY) {
        // 屏幕上方留出12像素
        dstY += 12;

        // dstX/dstY are screen positions; shifting the buffer by the source position puts buffer
        // pixel (startX, startY) at them.
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(bufferImage, dstX - startX, dstY - startY, Graphics.LEFT | Graphics.TOP);
    }

    // 释放地图 字块索引图像对象和tiles 数组, 将数组置为空
    public final void release(boolean release) {
        // The static buffer is kept. tileImage is also static, so it is dropped only when release
        // is true and otherwise stays for the next load. load must run again before paint or any
        // tile method.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = null;
        }
        tiles = null;
        tileAttributes = null;
        tileTypes = null;

        if (release) {
            tileImage = null;
        }

        System.gc();
    }

    // 读取地图文件
    public final void load(int index, int color, boolean release) {
        InputStream is = null;
        try {
            is = GameUtil.openDataStream("/res/m.bin", index);

            int mapVersion = GameUtil.readByte(is);

            // A version byte other than 0 returns without changing any field.
            if (mapVersion != 0) {
                return;
            }
            // 图像配色
            byte palette = GameUtil.readByte(is);

            mapColumns = GameUtil.readShort(is);
            mapRows = GameUtil.readShort(is);

            // 单位字块的宽高
            cellWidth = GameUtil.readByte(is);
            cellHeight = GameUtil.readByte(is);

            tileAttributes = new byte[mapColumns * mapRows];
            tileTypes = new byte[mapColumns * mapRows];

            //read attributes first
            is.read(tileAttributes);

            for (int l = 0; l < tileTypes.length; l++) {
                // Base and overlay start out equal; for 64 and 70..72 the base is set to tile 0,
                // so only the overlay shows that value.
                if (tileAttributes[l] == 64 || (tileAttributes[l] >= 70 && tileAttributes[l] <= 72)) {
                    tileTypes[l] = tileAttributes[l];
                    tileAttributes[l] = 0;
                } else {
                    tileTypes[l] = tileAttributes[l];
                }
            }

            tileImage = GameUtil.loadImage("/res/fpng.bin", palette);
            // The palette byte also becomes editMode, which every TileMap shares.
            editMode = palette;
            tilesPerRow = tileImage.getWidth() / cellWidth;

            tileColumnWidth = GameUtil.readByte(is);
            tileRowHeight = GameUtil.readByte(is);
            halfWidth = tileColumnWidth / 2;
            halfHeight = tileRowHeight / 2;

            // Logic grid size: cellWidth 16, 30 columns and tileColumnWidth 8 give 60 columns, so
            // rows with data hold 61 bytes including the flag.
            int tilesInRow = cellWidth * mapColumns / tileColumnWidth;
            int tilesInColumn = cellHeight * mapRows / tileRowHeight;

            tiles = new byte[tilesInColumn][];

            // 读取游戏数据
            for (int i = 0; i < tilesInColumn; i++) {
                byte num = GameUtil.readByte(is);

                // Row marker 0 stores only the flag, 1 a raw row, and any other value run-length
                // pairs.
                if (num == 0) {
                    tiles[i] = new byte[1];
                    tiles[i][0] = 0; // 0 没有外部tile索引数组
                } else if (num == 1) {
                    tiles[i] = new byte[tilesInRow + 1];
                    is.read(tiles[i], 1, tilesInRow);
                    tiles[i][0] = 1; // 1 有外部tile索引数组
                } else {
                    // 解压缩数据
                    tiles[i] = new byte[tilesInRow + 1];

                    int colIndex = 1;

                    // 读取连续的数据段数量
                    int consecutives = GameUtil.readByte(is);
                    // The run count is unsigned (0..255), but each run length is a signed byte, so
                    // a length above 127 writes nothing.
                    if (consecutives < 0) {
                        consecutives += 256;
                    }

                    for (int j = 0; j < consecutives; j++) {
                        byte id = GameUtil.readByte(is);
                        byte count = GameUtil.readByte(is);

                        while (count > 0) {
                            tiles[i][colIndex++] = id;
                            count--;
                        }
                    }
                    tiles[i][0] = 1; // 1 有外部tile索引数组
                }
            }

            // 完成TMAP 中其他数据服务后创建缓存
            int viewWidth2 = viewWidth;
            int viewHeight2 = viewHeight;

            // Created only for the first map loaded, so later maps reuse its size.
            if (bufferImage == null) {
                // The buffer is the view size rounded up to whole cells plus one spare cell: width
                // 240 with 16-pixel cells gives 256, and height 272 with 24-pixel cells gives 272
                // - 8 + 48 = 312.
                int bufferWidth = viewWidth2 % cellWidth == 0 ? viewWidth2 + cellWidth : viewWidth2 - viewWidth2 % cellWidth + 2 * cellWidth;
                int bufferHeight = viewHeight2 % cellHeight == 0 ? viewHeight + cellHeight : viewHeight2 - viewHeight2 % cellHeight + 2 * cellHeight;

                bufferImage = Image.createImage(bufferWidth, bufferHeight);

                bufferGraphics = bufferImage.getGraphics();

                // 创建缓存后重置
                reset();
            }
        } catch (Exception e) {
            System.out.println("Exception: load map file error " + e);
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * True for every palette value except 1.
     */
    public static boolean isEditMode() {
        if (editMode != 1) {
            return true;
        }
        return false;
    }


    /**
     * Rows are chosen by editMode (0, 1 or 2) and columns by drawItem's quarter result; each entry
     * is a tile index.
     */
    private static final int[][] directionOffsets = {
            {63, 71, 69, 70},
            {0, 0, 0, 0},
            {51, 52, 57, 58}
    };

    /**
     * Looks for logic value 7 at the cell, then to its left, above and above-left, and takes the
     * first hit; where that hit lies tells which quarter of a two-by-two item this cell shows.
     * With draw true, dstX/dstY are the buffer position; otherwise they are the camera offset, and
     * the tile goes to the logic cell's screen position, 12 pixels lower.
     */
    public final void drawItem(Graphics graphics, int x, int y, int dstX, int dstY, boolean draw) {
        int result = -1;

        int type0 = getTile(x, y);
        if (type0 == 7) {
            result = 0;
        } else {
            int type1 = getTile(x - tileColumnWidth, y);
            if (type1 == 7) {
                result = 1;
            } else {
                int type2 = getTile(x, y - tileRowHeight);
                if (type2 == 7) {
                    result = 2;
                } else {
                    int type3 = getTile(x - tileColumnWidth, y - tileRowHeight);
                    if (type3 == 7) {
                        result = 3;
                    }
                }
            }
        }

        // 0（左上）、1（右上）、2（左下）、3（右下）
        if (result >= 0) {
            try {
                int tmpX;
                int tmpY;
                if (draw) {
                    tmpX = dstX;
                    tmpY = dstY;
                } else {
                    int c = x / tileColumnWidth;
                    int r = y / tileRowHeight;

                    tmpX = c * tileColumnWidth - dstX;
                    tmpY = r * tileRowHeight - dstY;
                    tmpY += 12;
                }
                // A palette above 2 indexes past the table; the exception is caught below and
                // nothing is drawn.
                int n = directionOffsets[editMode][result];

                if (n >= 0) {
                    graphics.setClip(tmpX, tmpY, cellWidth, cellHeight);
                    graphics.drawImage(tileImage, tmpX - (n % tilesPerRow) * cellWidth, tmpY - (n / tilesPerRow) * cellHeight, Graphics.LEFT | Graphics.TOP);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
