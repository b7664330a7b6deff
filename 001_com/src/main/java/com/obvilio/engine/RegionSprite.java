/*
 * Draws rectangles cut from a set of images, with rotation, mirror and anchor flags packed into
 * one int, and loads regions and images from a resource stream. load fills the inherited arrays:
 * offsetsX and frameIds hold each region's source x and y, frameTimes and frameFlags its width and
 * height, flags the region count and index the image count. update releases them all, so
 * paintFrame must not follow it.
 */
package com.obvilio.engine;

import java.io.InputStream;

import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RegionSprite extends com.obvilio.engine.Sprite {
	/**
	 * Row comes from attribute bits 12-13, column from the two mirror bits worked out in
	 * paintFrame.
	 */
	private static int[][] transformTable = {
			{ Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
					Sprite.TRANS_ROT180 },
			{ Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90,
					Sprite.TRANS_ROT270 },
			{ Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_NONE },
			{ Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270,
					Sprite.TRANS_ROT90 } };
	private Image[] frames;

	private RegionSprite() {
	}

	public final void paintFrame(Graphics g, int offx, int offy,
			int frameAttr, int index) {
		// 20 is Graphics.TOP|LEFT; bits 31 and 30 instead shift the destination left and up by the
		// drawn size.
		int position = 20;
		int transform = 0;
		// Column: bit 15 XOR bit 31 adds 1, bit 14 XOR bit 30 adds 2. E.g. 0x80001005 draws region
		// 5 with row 3, column 1 (TRANS_MIRROR_ROT90), swaps width and height, and moves offx left
		// by the drawn width.
		int t_val = (frameAttr >> 15 & 1 ^ frameAttr >> 31 & 1) == 0 ? 0
				: 1;
		t_val = (!((frameAttr >> 14 & 1 ^ frameAttr >> 30 & 1) != 0) ? t_val
				: (t_val <= 0 ? 2 : 3));
		int attr = frameAttr;
		int frame = frameAttr & 0xfff;
		int sw = frameTimes[frame];
		int sh = frameFlags[frame];
		switch (attr & 0x3000) {
		case 4096:
			sw = frameFlags[frame];
			sh = frameTimes[frame];
			transform = transformTable[3][t_val];
			break;

		case 8192:
			transform = transformTable[2][t_val];
			break;

		case 12288:
			sw = frameFlags[frame];
			sh = frameTimes[frame];
			transform = transformTable[1][t_val];
			break;

		default:
			transform = transformTable[0][t_val];
			break;
		}
		if ((attr & 0x80000000) != 0)
			offx -= sw;
		if ((attr & 0x40000000) != 0)
			offy -= sh;
		// Clip to the destination rectangle so only this region shows.
		g.setClip(offx, offy, sw, sh);

		g.drawRegion(frames[index], offsetsX[frame],
				frameIds[frame], frameTimes[frame],
				frameFlags[frame], transform, offx, offy, position);
	}

	public final void update() {
		offsetsX = null;
		frameIds = null;
		frameTimes = null;
		frameFlags = null;
		for (int i = 0; i < frames.length; i++)
			frames[i] = null;

		frames = null;
	}

	/**
	 * Layout: a skipped byte, a short region count, per region two shorts and two unsigned bytes,
	 * a byte image count, then patch offset and length shorts when there are several images.
	 */
	protected static com.obvilio.engine.Sprite load(InputStream stream, int index) {

		RegionSprite sprite = new RegionSprite();
		try {
			ResourceReader.readByte(stream);
			sprite.flags = ResourceReader.readShort(stream);
			sprite.offsetsX = new short[sprite.flags];
			sprite.frameIds = new short[sprite.flags];
			sprite.frameTimes = new short[sprite.flags];
			sprite.frameFlags = new short[sprite.flags];
			for (int i = 0; i < sprite.flags; i++) {
				sprite.offsetsX[i] = ResourceReader.readShort(stream);
				sprite.frameIds[i] = ResourceReader.readShort(stream);

				sprite.frameTimes[i] = (short) ResourceReader.readByte(stream);
				// unsigned byte
				if (sprite.frameTimes[i] < 0)
					sprite.frameTimes[i] += 256;
				sprite.frameFlags[i] = (short) ResourceReader.readByte(stream);
				// unsigned byte
				if (sprite.frameFlags[i] < 0)
					sprite.frameFlags[i] += 256;
			}
			sprite.index = ResourceReader.readByte(stream);
			int patchOffset = 0;
			int patchLength = 0;
			byte patch[] = null;

			sprite.frames = new Image[sprite.index];
			if (sprite.index > 1) {
				patchOffset = ResourceReader.readShort(stream);
				patchLength = ResourceReader.readShort(stream);
			}
			byte pngData[] = ResourceReader.readEntry("/res/apng.bin", index);
			// Patches accumulate in pngData, so image i is the base entry with patches 1 to i
			// applied.
			for (int i = 0; i < sprite.index; i++) {
				// later frames patch a block of the base image data
				if (i > 0) {
					if (patch == null)
						patch = new byte[patchLength];
					stream.read(patch);
					System.arraycopy(patch, 0, pngData, patchOffset, patchLength);
				}
				sprite.frames[i] = Image.createImage(pngData, 0, pngData.length);
			}
			stream.close();
			// With zero images this index throws and the catch returns null, as for any read or
			// decode error.
			sprite.frames[0].getWidth();
			sprite.frames[0].getHeight();
			return sprite;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
