/*
 * Loads a tile map from a stream: a resource list whose type-1 entries become tile images, then
 * the map size, tile size and layers. Painting goes through one static off-screen buffer larger
 * than the 208 by 208 view that wraps at its edges, so a camera move redraws only newly exposed
 * tile strips and the view is copied out in up to four patches. Buffer, camera and last-painted
 * edges are static, so all instances share them and the buffer keeps the size from the first map
 * read. Expected order: read, then setCamera and paint each frame, then release.
 */
package com.obvilio.engine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  public int mapWidth;
  public int mapHeight;
  public int tileWidth;
  public int tileHeight;
  private int viewWidth = 208;
  private int viewHeight = 208;
  private Component[] layers;
  protected Image[] tileImages;
  private int layerCount;
  private String[] resourceNames;
  private int[] resourceTypes;
  private int[] resourceSizes;
  private static Image buffer;
  private static Graphics bufferGraphics;
  /**
   * Camera position in map pixels, set by setCamera and read by paint.
   */
  private static int cameraX;
  private static int cameraY;
  /**
   * Tile-aligned left and top of the buffer's current contents; -1 forces the next paint to redraw
   * the whole buffer.
   */
  private static int lastCameraX;
  private static int lastCameraY;
  /**
   * Start of the last tile column and row painted into the buffer.
   */
  private static int lastRight;
  private static int lastBottom;

  /**
   * The arguments are not used; the map size comes from read.
   */
  public TileMap(int width, int height)
  {
  }

  public final void read(DataInputStream dataIS) {
    try {
      // Three header ints are skipped.
      dataIS.readInt();
      dataIS.readInt();
      dataIS.readInt();
      short count;
      if ((count = dataIS.readShort()) >= 0) {
        this.resourceNames = new String[count];
        this.resourceTypes = new int[count];
        this.resourceSizes = new int[count];

        for (int c = 0; c < count; c++) {
          this.resourceNames[c] = dataIS.readUTF();
          this.resourceTypes[c] = dataIS.readInt();
          this.resourceSizes[c] = dataIS.readInt();
        }
      }

      // Tile images are counted and loaded in resource order, so a layer cell's image index n
      // refers to the n-th type-1 resource.
      int nNumTiles = 0;
      for (int i = 0; i < this.resourceTypes.length; i++) {
        switch (this.resourceTypes[i]) {
        case 1:
          nNumTiles++;
        }
      }
      this.tileImages = new Image[nNumTiles];
      int index = 0;
      for (int i = 0; i < this.resourceNames.length; i++) {
        switch (this.resourceTypes[i]) {
        case 1:
          this.tileImages[(index++)] = readImage(this.resourceNames[i]);
        }
      }
      readLayers(dataIS);

      // the buffer covers the view plus a margin of whole tiles
      if (buffer == null) {
        // With 16-pixel tiles the 208 view divides evenly, giving 224; with 24-pixel tiles, 208 %
        // 24 is 16, giving 208 - 16 + 48 = 240. Either way the buffer keeps at least one whole
        // tile beyond the view.
        int bufferWidth = this.viewWidth % this.tileWidth == 0 ? 
          this.viewWidth + this.tileWidth : 
          this.viewWidth - 
          this.viewWidth % this.tileWidth + 
          (this.tileWidth << 1);
        int bufferHeight = this.viewHeight % this.tileHeight == 0 ? 
          this.viewHeight + this.tileHeight : 
          this.viewHeight - 
          this.viewHeight % this.tileHeight + 
          (this.tileHeight << 1);

        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
      }
      // Forces a full buffer redraw on the next paint.
      resetCamera();
    } catch (IOException IOex) {
      // An I/O error is printed and the map stays partly loaded.
      IOex.printStackTrace();
    }
  }

  /**
   * The resource holds the image byte count, ten skipped header bytes and then the encoded image
   * data.
   */
  private Image readImage(String names) throws IOException {
    DataInputStream dataIS = 
      new DataInputStream(
      TileMap.class
      .getResourceAsStream(
      new StringBuffer("/res").append(names).toString()));

    int size = dataIS.readInt();

    dataIS.readInt();
    dataIS.readInt();
    dataIS.readShort();

    byte[] curImageData = new byte[size];
    dataIS.readFully(curImageData);

    Image image = Image.createImage(curImageData, 0, 
      curImageData.length);

    dataIS.close();
    return image;
  }

  private void readLayers(DataInputStream dataIS) throws IOException {
    this.mapWidth = dataIS.readShort();
    this.mapHeight = dataIS.readShort();
    // Tile sizes are read as signed bytes.
    this.tileWidth = dataIS.readByte();
    this.tileHeight = dataIS.readByte();
    this.layerCount = dataIS.readByte();
    this.layers = new Component[this.layerCount];

    for (int i = 0; i < this.layerCount; i++) {
      // Only type 0 creates a layer; any other type leaves the slot null and nothing more is read
      // for it.
      switch (dataIS.readByte()) {
      case 0:
        this.layers[i] = new TileLayer(this);
      }
      if (this.layers[i] != null)
        this.layers[i].read(dataIS);
    }
  }

  public final void setCamera(int x, int y) {
    cameraX = x;
    cameraY = y;
  }

  public final void resetCamera() {
    lastCameraX = -1;
    lastCameraY = -1;
  }

  public final int getPixelWidth() {
    return this.tileWidth * this.mapWidth;
  }

  public final int getPixelHeight() {
    return this.tileHeight * this.mapHeight;
  }

  /**
   * Converts pixel coordinates to a tile and asks each layer in order, stopping at the first
   * positive value. Null layers count as 0, and if no value is positive the last layer's value is
   * returned.
   */
  public final int getCellAt(int x, int y) {
    int nDstIdx = 0;
    Component component = null;
    for (int c = 0; (c < this.layerCount) && (
      (nDstIdx = (component = this.layers[c]) == null ? 0 : component.evaluate(
      x / this.tileWidth, y / 
      this.tileHeight)) <= 0); c++);
    return nDstIdx;
  }

  public final void paint(Graphics g)
  {
    int curX = cameraX;
    int curY = cameraY;
    int nDstWidth = this.viewWidth;
    int nDstHeight = this.viewHeight;
    int buffWidth = 0;
    int buffHegiht = 0;
    buffWidth = buffer.getWidth();
    buffHegiht = buffer.getHeight();
    bufferGraphics.setColor(16777215);
    bufferGraphics.setClip(0, 0, buffWidth, buffHegiht);

    // nLeft and nTop round the camera down to a tile edge; nRight and bottom are the starts of the
    // last tile column and row the buffer can hold. Example: camera x 40, 16-pixel tiles and a
    // 224-pixel buffer give nLeft 32 and nRight 240, so columns 32 to 240 fill all 224 pixels.
    int nLeft = curX - curX % this.tileWidth;
    int nTop = curY - curY % this.tileHeight;
    int nRight = curX + buffWidth - this.tileWidth - 
      (curX + buffWidth - this.tileWidth) % 
      this.tileWidth;
    int bottom = curY + buffHegiht - this.tileHeight - 
      (curY + buffHegiht - this.tileHeight) % 
      this.tileHeight;
    if (lastCameraX < 0) {
      paintLayers(bufferGraphics, nLeft, nTop, nRight, bottom, 
        buffWidth, buffHegiht);

      lastCameraX = nLeft;
      lastCameraY = nTop;
      lastRight = nRight;
      lastBottom = bottom;
    } else {
      // only the newly exposed tile columns and rows are redrawn
      int exLeft;
      int right;
      int exTop;
      int nEXTop;
      // Moving right paints from the column after the last painted one up to nRight; moving left
      // paints from nLeft up to the column before the old left edge. Layers place tiles by
      // position modulo the buffer size, so new tiles overwrite the ones that scrolled out.
      if (lastCameraX != nLeft) {
        if (lastCameraX < nLeft) {
          exLeft = lastRight + this.tileWidth;
          right = nRight;
        } else {
          exLeft = nLeft;
          right = lastCameraX - this.tileWidth;
        }
        paintLayers(bufferGraphics, exLeft, nTop, right, 
          bottom, buffWidth, buffHegiht);
        lastCameraX = nLeft;
        lastRight = nRight;
      }

      // Vertical strips use the horizontal range already updated above, so a diagonal move covers
      // the corner too.
      if (lastCameraY != nTop) {
        if (lastCameraY < nTop) {
          exTop = lastBottom + this.tileHeight;
          nEXTop = bottom;
        } else {
          exTop = nTop;
          nEXTop = lastCameraY - this.tileHeight;
        }
        paintLayers(bufferGraphics, nLeft, exTop, nRight, 
          nEXTop, buffWidth, buffHegiht);
        lastCameraY = nTop;
        lastBottom = bottom;
      }
    }
    // Source offset of the view inside the buffer.
    int nOfsHeight = curX % buffWidth;
    int nOfsTop = curY % buffHegiht;


    // the buffer wraps around, so the view is copied in up to four patches
    int oDstX = (curX + nDstWidth) % buffWidth;
    int oDstY = (curY + nDstHeight) % buffHegiht;
    g.setClip(0, 0, nDstWidth, nDstHeight);
    // oDstX and oDstY are where the view's right and bottom edges fall in the buffer; a value not
    // above the offset means that edge wrapped. Example: a 224-pixel buffer and camera x 40 give
    // offset 40 and edge 248 % 224 = 24, so 184 pixels come from buffer x 40 and 24 from buffer x
    // 0, drawn at screen x 184.
    if (oDstX > nOfsHeight) {
      if (oDstY > nOfsTop) {
        paintPatch(g, nOfsHeight, nOfsTop, nDstWidth, 
          nDstHeight, 0, 0);
      }
      else {
        paintPatch(g, nOfsHeight, nOfsTop, nDstWidth, 
          nDstHeight - oDstY, 0, 
          0);
        paintPatch(g, nOfsHeight, 0, nDstWidth, 
          oDstY, 0, 
          nDstHeight - 
          oDstY);
      }
    }
    else if (oDstY > nOfsTop) {
      paintPatch(g, nOfsHeight, nOfsTop, nDstWidth - oDstX, 
        nDstHeight, 0, 0);
      paintPatch(g, 0, nOfsTop, oDstX, 
        nDstHeight, nDstWidth - 
        oDstX, 0);
    } else {
      paintPatch(g, nOfsHeight, nOfsTop, nDstWidth - oDstX, 
        nDstHeight - oDstY, 0, 0);
      paintPatch(g, nOfsHeight, 0, nDstWidth - oDstX, 
        oDstY, 0, 
        nDstHeight - 
        oDstY);
      paintPatch(g, 0, nOfsTop, oDstX, 
        nDstHeight - oDstY, 
        nDstWidth - 
        oDstX, 0);
      paintPatch(g, 0, 0, oDstX, oDstY, nDstWidth - oDstX, 
        nDstHeight - 
        oDstY);
    }
  }

  /**
   * srcX and srcY are the buffer width and height, which layers use as the wrap size.
   */
  private void paintLayers(Graphics g, int left, int top, int right, int bottom, int srcX, int srcY)
  {
    for (int i = 0; i < this.layerCount; i++) {
      Component component = this.layers[i];
      if (component != null)
        component.draw(g, left, top, right, bottom, srcX, 
        srcY);
    }
  }

  /**
   * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
   * (i3Left, i3Top) lands at (i3DstLeft, i3DstTop).
   */
  private final void paintPatch(Graphics g, int i3Left, int i3Top, int i3Width, int i3Height, int i3DstLeft, int i3DstTop)
  {
    g.setClip(i3DstLeft, i3DstTop, i3Width, i3Height);
    g.drawImage(buffer, i3DstLeft - i3Left, i3DstTop - i3Top, 20);
  }

  /**
   * Releases each layer's tables, drops the layers, tile images and resource lists, then asks for
   * garbage collection; the static buffer and camera state remain for the next map.
   */
  public final void release()
  {
    for (int i = 0; i < this.layerCount; i++) {
      Component component = this.layers[i];
      if (component != null)
        component.update();
      this.layers[i] = null;
    }
    this.layers = null;

    for (int i = 0; i < this.tileImages.length; i++) {
      this.tileImages[i] = null;
    }
    this.tileImages = null;

    this.resourceNames = null;
    this.resourceTypes = null;
    this.resourceSizes = null;
    System.gc();
  }
}
