/*
 * Static drawing helpers: multi-line text with a number of leading lines skipped, a black fill,
 * soft-key labels along the bottom, and a triangle wave for animation.
 */
package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
	// Draws lines separated by "\r\n", skipping the first startY lines; returns true when the text end was reached.
	public static boolean drawLines(Graphics g, String text, int startY, int numLines, int x, int y, int lineHeight, int maxWidth) {
		int index = 0;
		int i = 0;
		// Each pass finds the next carriage return and moves index two characters past it,
		// stepping over the line feed. For example, "A\r\nB" with startY 1 skips A, draws B, and
		// returns true.
		do {
			i = text.indexOf('\r', index);

			if(--startY < 0) {
				numLines--;

				if(i == -1)
					g.drawString(text.substring(index), x, y, 20);
				else
					g.drawString(text.substring(index, i), x, y, 20);

				y += lineHeight;
			}
			index = i + 2;
		} while(i >= 0 && numLines > 0);

		return i < 0;
	}

	public static void clearArea(Graphics g, int x, int y, int width, int height, int color) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
	}

	public static void drawSoftKeys(Graphics g, int x, int y, int width, int height, String leftKey, String rightKey) {
		// Anchor 4|32 is LEFT|BOTTOM and 8|32 is RIGHT|BOTTOM, so the labels sit in the lower
		// corners of a 128-pixel-wide area.
		clearArea(g, 0, 0, 128, 149, 0);
		g.setColor(0xffffff);
		if(leftKey != null)
			g.drawString(leftKey, 3, 147, 4 | 32);
		if(rightKey != null)
			g.drawString(rightKey, 125, 147, 8 | 32);
	}

	public static final int triangleWave(int frame, int phase, int period) {
		// The result rises and falls between 0 and period/2. For example, with period 8, frame 0
		// gives 4 and frame 4 gives 0.
		int t = (frame + 4) % period;
		int half = period / 2;
		return half - Math.abs(half - t);
	}

	private GraphicsUtil() {
	}
}
