package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.obvilio.util.ByteReader;

/**
 * Sheet of image regions (/res/t.bin, images in /res/apng.bin). Cache states per slot: 1 locks
 * the slot, 0 marks it for releaseUnused, any other value keeps it cached.
 */
public final class BitmapFont {

	/**
	 * The row follows the 0x3000 rotation bits and the column follows the two flip bits.
	 */
	private static int[][] transformTable = {
			{ Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
					Sprite.TRANS_ROT180 },
			{ Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90,
					Sprite.TRANS_ROT270 },
			{ Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_NONE },
			{ Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270,
					Sprite.TRANS_ROT90 } };

	private short[] regionX;
	private short[] regionY;
	private short[] regionW;
	private short[] regionH;
	private Image[] images;

	private static BitmapFont[] cache = new BitmapFont[80];
	private static int[] cacheStates = new int[80];

	private BitmapFont() {
	}

	public static final void setCacheState(int sprite, int value) {
		if (cacheStates[sprite] == 1) return;
		cacheStates[sprite] = value;
	}

	public static final void resetCacheStates() {
		for (int i = 0; i < cacheStates.length; i++) {
			if (cacheStates[i] == 1) continue;
			cacheStates[i] = 0;
		}
	}

	public static final void releaseUnused() {
		for (int i = 0; i < cacheStates.length; i++) {
			if (cacheStates[i] != 0) continue;
			cache[i] = null;
		}
	}

	/**
	 * Loads entry index of /res/t.bin and caches it; a cache hit changes only the state. Any
	 * failure prints the error and returns null.
	 */
	public static BitmapFont load(int index, int cacheState) {
		if (cache[index] != null) {
			setCacheState(index, cacheState);
			return cache[index];
		}
		try {
			// Layout: two unused bytes, a short region count, per region x, y (shorts) and
			// w, h (unsigned bytes), then an image count byte; with more than one image a short
			// patch offset and length follow, then one patch per further image.
			InputStream stream = ByteReader.open("/res/t.bin", index);
			ByteReader.readByte(stream);
			ByteReader.readByte(stream);
			BitmapFont sheet = new BitmapFont();
			int count = ByteReader.readShort(stream);
			sheet.regionX = new short[count];
			sheet.regionY = new short[count];
			sheet.regionW = new short[count];
			sheet.regionH = new short[count];
			for (int i = 0; i < count; i++) {
				sheet.regionX[i] = ByteReader.readShort(stream);
				sheet.regionY[i] = ByteReader.readShort(stream);
				sheet.regionW[i] = (short) (ByteReader.readByte(stream) & 0xff);
				sheet.regionH[i] = (short) (ByteReader.readByte(stream) & 0xff);
			}
			int imageCount = ByteReader.readByte(stream);
			int patchOffset = 0;
			int patchLength = 0;
			byte patch[] = null;
			sheet.images = new Image[imageCount];
			if (imageCount > 1) {
				patchOffset = ByteReader.readShort(stream);
				patchLength = ByteReader.readShort(stream);
			}
			byte pngData[] = ByteReader.readEntry("/res/apng.bin", index);
			for (int i = 0; i < imageCount; i++) {
				// later images patch a block of the base image data
				if (i > 0) {
					if (patch == null)
						patch = new byte[patchLength];
					stream.read(patch);
					System.arraycopy(patch, 0, pngData, patchOffset, patchLength);
				}
				sheet.images[i] = Image.createImage(pngData, 0, pngData.length);
			}
			stream.close();
			sheet.images[0].getWidth();
			cache[index] = sheet;
			cacheStates[index] = cacheState;
			return sheet;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Number of image variants.
	 */
	public final int getImageCount() {
		return images.length;
	}

	public final int getWidth(int f) {
		return regionW[f & 0xfff];
	}

	public final int getHeight(int f) {
		return regionH[f & 0xfff];
	}

	public final void draw(Graphics g, int x, int y, int f) {
		drawRegion(g, x, y, f, 0);
	}

	/**
	 * The low 12 bits pick the region. Bits 31/30 (XOR bits 15/14) mirror it and make x and y its
	 * right and bottom edge; bits 12-13 turn it a quarter at a time. image picks the variant.
	 */
	public final void drawRegion(Graphics g, int offx, int offy, int attr, int image) {
		int transform;
		int t_val = (attr >> 15 & 1 ^ attr >> 31 & 1) == 0 ? 0 : 1;
		t_val = (!((attr >> 14 & 1 ^ attr >> 30 & 1) != 0) ? t_val : (t_val <= 0 ? 2 : 3));
		int frame = attr & 0xfff;
		int sw = regionW[frame];
		int sh = regionH[frame];
		switch (attr & 0x3000) {
		case 4096:
			sw = regionH[frame];
			sh = regionW[frame];
			transform = transformTable[3][t_val];
			break;
		case 8192:
			transform = transformTable[2][t_val];
			break;
		case 12288:
			sw = regionH[frame];
			sh = regionW[frame];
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
		g.setClip(offx, offy, sw, sh);
		g.drawRegion(images[image], regionX[frame], regionY[frame], regionW[frame],
				regionH[frame], transform, offx, offy, Graphics.TOP | Graphics.LEFT);
	}
}
