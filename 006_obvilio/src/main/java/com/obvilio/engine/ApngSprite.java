/*
 * Draws single frames cut from one sprite-sheet image. load reads a per-frame table of sheet
 * offsets and sizes from the stream, then decodes the sheet chosen by id. drawBar clips the
 * Graphics to one frame's screen rectangle and draws the whole sheet shifted so that only that
 * frame shows, with optional mirroring through Nokia DirectGraphics.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ApngSprite extends ImageBank {

	/**
	 * Only images[0] is ever created or drawn; every frame comes from it.
	 */
	private Image[] images;

	private ApngSprite() {
	}

	public final void drawBar(Graphics g, int screenX, int screenY, int frameFlags, int clipWidth, int clipHeight) {
		try {
			int frameFlags2 = 0;
			// The low 12 bits pick the frame. When exactly one bit of a pair is set (31/15
			// horizontal, 30/14 vertical), the DirectGraphics flip flag is set (8192 or 16384).
			int frameIndex = frameFlags & 0xfff;
			int imageX;
			int imageY;
			ImageBank.flipXHigh = frameFlags >> 31 & 1;
			ImageBank.flipXLow = frameFlags >> 15 & 1;
			if ((ImageBank.flipXHigh ^ ImageBank.flipXLow) != 0) {
				frameFlags2 = 8192;
				if (ImageBank.flipXHigh > 0) {
					// A mirrored sheet puts the frame at sheet x = width - offsetX - w; a sheet
					// 100 wide with offsetX 20 and w 10 gives 70. The high bit also moves screenX
					// left by w, so the given x marks the frame's right edge.
					imageX = screenX - (width - this.offsetX[frameIndex]);
					screenX -= widths[frameIndex];
				} else {
					imageX = screenX - (width - this.offsetX[frameIndex] - widths[frameIndex]);
				}
			} else {
				imageX = screenX - this.offsetX[frameIndex];
				// With both bits set nothing is flipped, but the frame is still anchored by its
				// far edge.
				if (ImageBank.flipXHigh > 0 && ImageBank.flipXLow > 0) {
					imageX -= widths[frameIndex];
					screenX -= widths[frameIndex];
				}
			}
			ImageBank.flipYHigh = frameFlags >> 30 & 1;
			ImageBank.flipYLow = frameFlags >> 14 & 1;
			if ((ImageBank.flipYHigh ^ ImageBank.flipYLow) != 0) {
				frameFlags2 |= 16384;
				if (ImageBank.flipYHigh > 0) {
					imageY = screenY - (height - offsetY[frameIndex]);
					screenY -= heights[frameIndex];
				} else {
					imageY = screenY - (height - offsetY[frameIndex] - heights[frameIndex]);
				}
			} else {
				imageY = screenY - offsetY[frameIndex];
				if (ImageBank.flipYHigh > 0 && ImageBank.flipYLow > 0) {
					imageY -= heights[frameIndex];
					screenY -= heights[frameIndex];
				}
			}
			// Frames wholly outside the 128x160 screen are skipped before the clip changes.
			if (screenX > 128 || screenX + widths[frameIndex] < 0 || screenY > 160 || screenY + heights[frameIndex] < 0) {
				return;
			}
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			// The clip confines the full-sheet draw to this frame and stays set afterwards.
			g.setClip(screenX, screenY, widths[frameIndex], heights[frameIndex]);
			dg.drawImage(this.images[0], imageX, imageY, 0, frameFlags2);
		} catch (Exception e) {
			System.out.println("Exception: draw Image Spt Err: " + e);
			e.printStackTrace();
		}
	}

	public final void release() {
		offsetX = null;
		offsetY = null;
		widths = null;
		heights = null;
		for (int pos = 0; pos < this.images.length; pos++) {
			this.images[pos] = null;
		}
		this.images = null;
	}

	protected static ImageBank load(InputStream in, int id) {
		ApngSprite s = new ApngSprite();
		try {
			// The first byte is skipped; a short count follows, then per entry two shorts of
			// offset and a byte each of width and height.
			GameUtil.readByte(in);
			s.entryCount = GameUtil.readShort(in);
			s.offsetX = new short[s.entryCount];
			s.offsetY = new short[s.entryCount];
			s.widths = new short[s.entryCount];
			s.heights = new short[s.entryCount];
			int pos = 0;
			while (pos < s.entryCount) {
				s.offsetX[pos] = GameUtil.readShort(in);
				s.offsetY[pos] = GameUtil.readShort(in);
				s.widths[pos] = (short) GameUtil.readByte(in);
				// Adding 256 turns a negative signed byte into 0..255.
				if (s.widths[pos] < 0) {
					s.widths[pos] += 256;
				}
				s.heights[pos] = (short) GameUtil.readByte(in);
				if (s.heights[pos] < 0) {
					s.heights[pos] += 256;
				}
				pos++;
			}
			s.frameCount = GameUtil.readByte(in);
			s.images = new Image[1];
			if (s.frameCount > 1) {
				// Read only to advance the stream past multi-frame data.
				GameUtil.readShort(in);
				GameUtil.readShort(in);
			}
			// Pixels come from the id-indexed resource, not the stream; the sheet size becomes
			// width and height used by mirroring.
			byte[] imgData = GameUtil.loadData("/res/apng.bin", id);
			s.images[0] = Image.createImage(imgData, 0, imgData.length);
			in.close();
			s.width = s.images[0].getWidth();
			s.height = s.images[0].getHeight();
			return s;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception: load image spt error: id = " + id + " " + e);
			return null;
		}
	}
}
