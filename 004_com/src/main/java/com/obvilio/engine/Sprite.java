/*
 * Loads sprite frame tables and their images from resource streams and keeps each result in a
 * static cache indexed by sprite id, so later loads of the same id reuse it. initCache has to run
 * first, because loadSprite and touchCache index the static arrays it allocates; it makes 132
 * slots whatever size is passed. draw unpacks a packed frame word into a frame index, rotation
 * bits, flip flags and anchor bits, and hands the result to Graphics.drawRegion.
 */
package com.obvilio.engine;

import com.obvilio.resource.ResourceUtil;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  private Image[] images;
  private short frameCount;
  private short[] srcXs;
  private short[] srcYs;
  private short[] widths;
  private short[] heights;
  private int imageCount;
  /**
   * Sprites by id; a slot stays null if loading failed, and loadSprite then returns that null.
   */
  private static Sprite[] cache;
  /**
   * Per-id state set on load and by touchCache; a slot holding 1 is never overwritten by
   * touchCache.
   */
  private static int[] cacheStates;
  /**
   * Rows are picked by the rotation bits in draw and columns by the mirror index 0 to 3; the
   * entries are MIDP transform constants as taken by drawRegion.
   */
  private static int[][] flipMap = { 
    { 0, 2, 1, 3 }, { 5, 4, 7, 6 }, { 3, 1, 2, 0 }, { 6, 7, 4, 5 } };

  public static void initCache(int size)
  {
    cache = new Sprite[132];
    cacheStates = new int[132];
  }

  private Sprite(DataInputStream stream, int id) throws IOException {
    load(stream, id);
  }

  public static final void touchCache(int index, int value)
  {
    if (cacheStates[index] != 1)
      cacheStates[index] = value;
  }

  /**
   * Frame word layout: bits 0-11 frame index, bits 12-13 rotation, bits 14-15 flip flags, bit 31
   * anchors x at the right edge and bit 30 anchors y at the bottom. Example: 0x80000005 draws
   * frame 5 with bit 31 set and bit 15 clear, so mirror is 1, flipMap[0][1] gives 2 and x moves
   * left by the frame width.
   */
  public final void draw(Graphics g, int x, int y, int frame, int imageIndex)
  {
    try {
      // mirroring is set when an anchor bit and its matching flip bit differ
      int mirror = 0;
      if ((frame >> 31 & 0x1) != (frame >> 15 & 0x1))
        mirror = 1;
      if ((frame >> 30 & 0x1) != (frame >> 14 & 0x1)) {
        mirror = mirror > 0 ? 3 : 2;
      }
      int nFRM = frame & 0xFFF;

      int nWidth = this.widths[nFRM];
      int nHeight = this.heights[nFRM];
      // The two quarter-turn cases swap width and height, because the clip and anchor offsets use
      // the drawn size rather than the source size.
      switch (frame & 0x3000) {
      default:
        mirror = flipMap[0][mirror];
        break;
      case 8192:
        mirror = flipMap[2][mirror];
        break;
      case 4096:
        nWidth = this.heights[nFRM];
        nHeight = this.widths[nFRM];
        mirror = flipMap[3][mirror];
        break;
      case 12288:
        nWidth = this.heights[nFRM];
        nHeight = this.widths[nFRM];
        mirror = flipMap[1][mirror];
      }
      if ((frame & 0x80000000) != 0)
        x -= nWidth;
      if ((frame & 0x40000000) != 0) {
        y -= nHeight;
      }
      // The clip stays set to the frame's rectangle after drawing; anchor 20 is TOP|LEFT.
      g.setClip(x, y, nWidth, nHeight);
      g.drawRegion(this.images[imageIndex], this.srcXs[nFRM], 
        this.srcYs[nFRM], this.widths[nFRM], 
        this.heights[nFRM], 
        mirror, x, y, 20);
    }
    catch (Exception ex) {
      // Errors such as an out-of-range frame index are printed and the frame is skipped.
      ex.printStackTrace();
    }
  }

  private void load(DataInputStream stream, int id) throws IOException {
    // Id 131 reads the image data of id 109; the frame table still comes from this sprite's own
    // stream.
    if (id == 131) {
      id = 109;
    }
    stream.readShort();
    this.frameCount = stream.readShort();

    this.srcXs = new short[this.frameCount];
    this.srcYs = new short[this.frameCount];
    this.widths = new short[this.frameCount];
    this.heights = new short[this.frameCount];

    for (int i = 0; i < this.frameCount; i++) {
      this.srcXs[i] = stream.readShort();
      this.srcYs[i] = stream.readShort();
      // Widths and heights are stored as unsigned bytes: a read of -56 becomes 200, so sizes range
      // from 0 to 255.
      this.widths[i] = ((short)stream.readByte());
      if (this.widths[i] < 0)
        this.widths[i] = ((short)(this.widths[i] + 256));
      this.heights[i] = ((short)stream.readByte());
      if (this.heights[i] < 0) {
        this.heights[i] = ((short)(this.heights[i] + 256));
      }
    }

    this.imageCount = stream.readByte();
    short commInc = 0;
    short commSize = 0;
    byte[] commImage = null;
    this.images = new Image[this.imageCount];

    // Only multi-image sprites carry the patch offset and length.
    if (this.imageCount > 1) {
      commInc = stream.readShort();
      commSize = stream.readShort();
    }

    // The resource is chosen by the tens and units of the id: id 47 asks for /res/sptpng4.bin with
    // index 7.
    byte[] imageData = 
      ResourceUtil.readResource(
      new StringBuffer("/res/sptpng").append(
      id / 10).append(".bin")
      .toString(), 
      id % 10);

    // further images patch a block of the first image's data
    for (int i = 0; i < this.imageCount; i++) {
      // All patches share one offset and length, so each overwrites the previous one and image i
      // is the base data with only patch i applied; the patch array is allocated once and reused.
      if (i > 0) {
        if (commImage == null) {
          commImage = new byte[commSize];
        }
        stream.readFully(commImage);
        System.arraycopy(commImage, 0, imageData, commInc, 
          commSize);
      }
      this.images[i] = Image.createImage(imageData, 0, 
        imageData.length);
    }

    int nWidth = this.images[0].getWidth();
    int nHegith = this.images[0].getHeight();
  }

  /**
   * On a cache hit, updates the state through touchCache and returns the sprite. Otherwise opens
   * the stream for path and id, skips its first byte, builds the sprite and stores index as its
   * state.
   */
  public static Sprite loadSprite(String path, int id, int index)
  {
    if (cache[id] != null) {
      touchCache(id, index);
      return cache[id];
    }
    DataInputStream stream = null;
    try
    {
      stream = ResourceUtil.openStream(path, id);
      stream.read();
      cache[id] = new Sprite(stream, id);
      cacheStates[id] = index;
    } catch (Exception ex) {
      // On failure the slot stays null and null is returned; the stream is still closed below.
      ex.printStackTrace();
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
    }
    return cache[id];
  }
}
