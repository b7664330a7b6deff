/*
 * Draws single frames cut from one sheet image, using Nokia DirectGraphics to mirror them. load()
 * reads each frame's rectangle from a stream and the sheet from a packed resource, storing the
 * sheet's width in height and its height in frame. paintFrame() clips the Graphics to the frame's
 * box on screen and draws the whole sheet offset so only that frame shows. After release(),
 * paintFrame fails inside its own catch.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends SpriteSet {
  private Image[] frames;

  private ImageSprite() {}

  public final void paintFrame(Graphics g, int posX, int posY, int frameId) {
    try {
      int paintMode = 0;

      // frameId holds the frame index in its low 12 bits; bits 31 and 15 control x, bits 30 and 14
      // control y. The inherited screenX and related fields are used here as scratch values.
      int idx = frameId & 4095;

      screenX = frameId >> 31 & 1;
      screenY = frameId >> 15 & 1;

      int clipX = posX;
      // Bit 31 anchors the frame at its right edge, moving the box left by the frame width; the
      // XOR of bits 31 and 15 mirrors it (8192 is FLIP_HORIZONTAL). So bit 15 alone mirrors
      // without moving, and both bits move without mirroring.
      if ((screenX ^ screenY) != 0)
      {
        paintMode |= 8192;
        if (screenX > 0)
        {
          // In the mirrored sheet the frame starts at sheetWidth - frameX - w. Example: sheet 100,
          // frameX 10, w 20, posX 50 with bit 31 only: the box is at 30 and the sheet is drawn at
          // -40, so mirrored columns 70 to 89 land on 30 to 49.
          clipX -= this.height - this.frameX[idx];
          posX -= this.glyphWidths[idx];
        }
        else
        {
          clipX -= this.height - this.frameX[idx] - this.glyphWidths[idx];
        }
      }
      else
      {
        clipX -= this.frameX[idx];
        if ((screenX > 0) && (screenY > 0))
        {
          clipX -= this.glyphWidths[idx];
          posX -= this.glyphWidths[idx];
        }
      }

      screenWidth = frameId >> 30 & 1;
      screenHeight = frameId >> 14 & 1;

      int clipY = posY;
      if ((screenWidth ^ screenHeight) != 0)
      {
        // The same rules for y, with 16384 as FLIP_VERTICAL and this.frame holding the sheet
        // height.
        paintMode |= 16384;
        if (screenWidth > 0)
        {
          clipY -= this.frame - this.frameY[idx];
          posY -= this.glyphHeights[idx];
        }
        else
        {
          clipY -= this.frame - this.frameY[idx] - this.glyphHeights[idx];
        }
      }
      else
      {
        clipY -= this.frameY[idx];
        if ((screenWidth > 0) && (screenHeight > 0))
        {
          clipY -= this.glyphHeights[idx];
          posY -= this.glyphHeights[idx];
        }
      }

      // Frames wholly outside the 240 by 320 screen are skipped.
      if ((posX > 240) || (posX + this.glyphWidths[idx] < 0) || (posY > 320) || (posY + this.glyphHeights[idx] < 0))
      {
        return;
      }

      DirectGraphics gd = DirectUtils.getDirectGraphics(g);

      // The clip is left set to this frame's box after return.
      g.setClip(posX, posY, this.glyphWidths[idx], this.glyphHeights[idx]);

      gd.drawImage(this.frames[0], clipX, clipY, 0, paintMode);
    }
    catch (Exception e)
    {
      System.out.println("Exception: draw Image Spt Err: " + e);
      e.printStackTrace();
      return;
    }
  }

  public final void release()
  {
    this.frameX = null;
    this.frameY = null;
    this.glyphWidths = null;
    this.glyphHeights = null;
    for (int i = 0; i < this.frames.length; i++) {
      this.frames[i] = null;
    }
    this.frames = null;
  }

  protected static SpriteSet load(InputStream in, int imgId) {
    ImageSprite imgSpt = new ImageSprite();

    try {
      GameUtil.readByte(in);
      // The leading byte is skipped; the frame count is stored in flags and sizes all four arrays.
      int temp = imgSpt.flags = GameUtil.readShort(in);

      imgSpt.frameX = new short[temp];
      imgSpt.frameY = new short[temp];
      imgSpt.glyphWidths = new short[temp];
      imgSpt.glyphHeights = new short[temp];

      for (int i = 0; i < temp; i++) {
        imgSpt.frameX[i] = GameUtil.readShort(in);
        imgSpt.frameY[i] = GameUtil.readShort(in);

        // Width and height are stored as unsigned bytes, so a byte read as -56 becomes 200.
        imgSpt.glyphWidths[i] = (short)GameUtil.readByte(in);
        if (imgSpt.glyphWidths[i] < 0) {
          imgSpt.glyphWidths[i] = (short)(imgSpt.glyphWidths[i] + 256);
        }

        imgSpt.glyphHeights[i] = (short)GameUtil.readByte(in);
        if (imgSpt.glyphHeights[i] < 0)
          imgSpt.glyphHeights[i] = (short)(imgSpt.glyphHeights[i] + 256);
      }
      imgSpt.width = GameUtil.readByte(in);
      imgSpt.frames = new Image[1];
      // When the width byte is above 1, two more shorts follow and are skipped.
      if (imgSpt.width > 1) {
        GameUtil.readShort(in);
        GameUtil.readShort(in);
      }

      // imgId selects a pack file and an entry in it: 23 reads entry 3 of /res/apng2.bin.
      byte[] rawData = GameUtil.readResourceBytes("/res/apng" + imgId / 10 + ".bin", imgId % 10);
      Image img = Image.createImage(rawData, 0, rawData.length);

      imgSpt.frames[0] = img;

      // The stream is closed only on success; any exception prints a message and returns null.
      in.close();

      imgSpt.height = imgSpt.frames[0].getWidth();
      imgSpt.frame = imgSpt.frames[0].getHeight();

      return imgSpt;
    } catch (Exception e) {
      System.out.println("Exception: load image spt error: id = " + imgId + " " + e);
    }return null;
  }
}
