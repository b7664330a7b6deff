/*
 * Holds one layer of a tile map: a grid of 16-bit cells that draw paints into a wrapping buffer,
 * and a per-row attribute table that evaluate queries by tile column and row. Map size, tile size
 * and tile images come from the owning TileMap through context. read fills both tables from the
 * stream and must come before draw or evaluate; update drops them again.
 */
package com.obvilio.engine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends Component
{
  /**
   * Row-major with mapWidth cells per row; -1 marks an empty cell.
   */
  private short[] cells;
  /**
   * Each row starts with its type byte: 0 means all zero, 1 means raw bytes from index 1, 2 means
   * run pairs from index 2.
   */
  private byte[][] rows;
  private int rowLength;
  private int rowCount;

  public TileLayer(TileMap context)
  {
    super(context);
  }

  public final void update() {
    this.cells = null;
    for (int i = 0; i < this.rowCount; i++) {
      this.rows[i] = null;
    }
    this.rows = null;
  }

  /**
   * Walks tile-aligned pixel positions from left to right and top to bottom, inclusive, while i
   * and j track where each tile lands in a wrapping buffer of i3Width by i3Height. Example with a
   * 224-pixel buffer and 16-pixel tiles: left 240 starts at i 16, and after the tile at 208, i
   * returns to 0.
   */
  public final void draw(Graphics g, int left, int top, int right, int bottom, int i3Width, int i3Height)
  {
    int ijDstBlock = 0;
    int i3TileWidth = this.context.tileWidth;
    int i3TileHeight = this.context.tileHeight;
    int i3MapWidth = this.context.mapWidth;

    int j = top % i3Height;
    for (int py = top; py <= bottom; py += i3TileHeight) {
      int i = left % i3Width;
      for (int px = left; px <= right; px += i3TileWidth) {
        if ((py / i3TileHeight * i3MapWidth + px / 
          i3TileWidth < this.cells.length) && (
          (ijDstBlock = this.cells[(py / i3TileHeight * 
          i3MapWidth + px / i3TileWidth)]) != 
          -1)) {
          // cell: bits 12-15 image, bits 8-9 flip flags, bits 0-7 tile index
          int imageIndex = ijDstBlock >> 12 & 0xF;
          int flags = ijDstBlock & 0xF00;
          int tileIndex = ijDstBlock & 0xFF;
          // Image index selects the TileMap's tile images in load order; tiles are numbered left
          // to right, top to bottom across the image. Example: index 13 in a 64-pixel-wide image
          // of 16-pixel tiles is column 1, row 3, source (16, 48).
          Image image = this.context.tileImages[imageIndex];
          int tilesPerRow = image.getWidth() / this.context.tileWidth;
          int transform = 0;
          // Flag 0x100 gives transform 2 (TRANS_MIRROR), 0x200 gives 1 (TRANS_MIRROR_ROT180), and
          // both give 3 (TRANS_ROT180).
          if ((flags & 0x100) != 0 && (flags & 0x200) != 0) {
            transform = 3;
          } else if ((flags & 0x100) != 0) {
            transform = 2;
          } else if ((flags & 0x200) != 0) {
            transform = 1;
          }
          g.drawRegion(image, tileIndex % tilesPerRow * this.context.tileWidth, 
            tileIndex / tilesPerRow * this.context.tileHeight, 
            this.context.tileWidth, this.context.tileHeight, 
            transform, i, j, 20);
        }
        if ((i += i3TileWidth) >= i3Width)
          i = 0;
      }
      if ((j += i3TileHeight) >= i3Height)
        j = 0;
    }
  }

  public final void read(DataInputStream dataIS) throws IOException {
    int i3DataCount = this.context.mapWidth * this.context.mapHeight;
    this.cells = new short[i3DataCount];
    for (int i = 0; i < i3DataCount; i++) {
      this.cells[i] = dataIS.readShort();
    }
    // Two bytes are skipped before the row table header.
    dataIS.readByte();
    dataIS.readByte();

    this.rowLength = dataIS.readShort();
    this.rowCount = dataIS.readShort();
    this.rows = new byte[this.rowCount][];

    for (int i = 0; i < this.rowCount; i++) {
      byte nRowType = dataIS.readByte();
      if (nRowType == 0) {
        this.rows[i] = new byte[1];
        this.rows[i][0] = 0;
      }
      else if (nRowType == 1) {
        this.rows[i] = new byte[1 + this.rowLength];
        dataIS.readFully(this.rows[i], 1, this.rowLength);
        this.rows[i][0] = 1;
      }
      else {
        // The run count is an unsigned byte. The array holds the type byte, one pad byte and then
        // count value/length pairs; for example, 3 runs give 8 bytes.
        int i3RunCount = dataIS.readByte();
        if (i3RunCount < 0) {
          i3RunCount += 256;
        }
        this.rows[i] = new byte[(i3RunCount + 1 << 1)];
        dataIS.readFully(this.rows[i], 2, i3RunCount << 1);
        this.rows[i][0] = 2;
      }
    }
  }

  /**
   * Returns 1 for any cell outside the map, for rows past the table and when a run row runs out;
   * returns 0 for rows of type 0.
   */
  public final int evaluate(int ijX, int ijY) {
    if ((ijX >= 0) && (ijY >= 0) && (ijX < this.context.mapWidth) && 
      (ijY < this.context.mapHeight)) {
      if (ijY >= this.rows.length) {
        return 1;
      }
      if (this.rows[ijY][0] == 0)
        return 0;
      try {
        if (this.rows[ijY][0] == 1)
          return this.rows[ijY][(ijX + 1)];
        // run-length row: pairs of (value, unsigned run length)
        int width = 0; int str = 2;
        // Adds unsigned run lengths until they cover column ijX, then returns that run's value.
        // Example: runs (5,3),(0,4) give 5 for column 1 and 0 for column 4.
        do {
          width += this.rows[ijY][(str + 1)];
          if (this.rows[ijY][(str + 1)] < 0)
            width += 256;
          str += 2;
        }while (width < ijX + 1);
        return this.rows[ijY][(str - 2)];
      } catch (Exception ex) {
        ex.printStackTrace();
      }return 1;
    }
    return 1;
  }
}
