/*
 * Holds one square particle in fixed point (1024 per pixel) that flies from its spawn point toward
 * the shared center and shrinks as it goes. ParticleSystem sets the center once, then calls spawn,
 * update and draw.
 */
package com.obvilio.particle;

import javax.microedition.lcdui.Graphics;

final class Particle {
	private int x;
	private int y;
	private int vx;
	private int vy;
	private int size;

	private static int centerX;
	private static int centerY;

	Particle() {
		x = 0x00ffffff;
		y = 0x00ffffff;
		vx = 0;
		vy = 0;
		// A size of zero makes fillRect draw nothing until the first spawn.
		size = 0;
	}

	final void spawn(int startX, int startY) {
		x = startX << 10;
		y = startY << 10;

		int dx = centerX - x;
		int dy = centerY - y;
		dx = (dx * 614) >> 10;
		dy = (dy * 614) >> 10;
		// The net velocity is 614/1024 times 64/1024, about 3.7% of the distance to the center per
		// update.
		vx = (dx << 6) >> 10;
		vy = (dy << 6) >> 10;
		size = 6 << 10;
	}

	final void update() {
		x += vx;
		y += vy;
		// Shrinks to 910/1024 each update, so 6 px becomes about 5.3 px.
		size = (size * 910) >> 10;
	}

	final void draw(Graphics g) {
		int drawX = x >> 10;
		int drawY = y >> 10;
		int drawSize = size >> 10;
		g.fillRect(drawX, drawY, drawSize, drawSize);
	}

	static final void setCenter(int px, int py) {
		centerX = px << 10;
		centerY = py << 10;
	}
}
