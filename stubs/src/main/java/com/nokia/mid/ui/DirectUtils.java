// Stand-in for Nokia's UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
// getDirectGraphics wraps a MIDP 2 Graphics: flips are drawRegion transforms and
// 4444 ARGB pixels are widened to 8888 for drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Only the two flip bits are read, so the rotation bits that Nokia's drawImage
                // also accepts are ignored in this stub.
                int flip = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
                int transform = flip == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                        : flip == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180
                        : flip != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                if (format != TYPE_USHORT_4444_ARGB)
                    throw new IllegalArgumentException("format " + format);
                // The manipulation argument is ignored here, while Nokia's drawPixels applies its
                // flips and rotations.
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12) & 0xF : 0xF;
                        rgb[row * width + col] = (a * 0x11) << 24 | ((p >> 8) & 0xF) * 0x110000
                                | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                    }
                }
                // Only the part inside the clip is handed on, as the device clips (MicroEmulator's
                // drawRGB does not).
                int x0 = Math.max(x, g.getClipX()), y0 = Math.max(y, g.getClipY());
                int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (x1 > x0 && y1 > y0)
                    g.drawRGB(rgb, (y0 - y) * width + (x0 - x), width, x0, y0, x1 - x0, y1 - y0, true);
            }
        };
    }
}
