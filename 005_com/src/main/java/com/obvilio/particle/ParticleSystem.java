/*
 * Keeps a ring of 16 particles over a fixed 240 by 272 area. Each render call respawns one slot at
 * a random point, then moves and draws every particle in one color inside a clip.
 */
package com.obvilio.particle;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
	private Particle[] particles;
	private int count;
	private int nextIndex;

	private int width;
	private int height;
	private int spreadY;
	private int spreadX;
	private int offsetY;
	private int offsetX;

	private int color;

	public ParticleSystem(int width, int height) {
		// the particle area is fixed; the arguments are not used
		this.width = 240;
		this.height = 272;

		// The spawn area is 125% of the view and centered on it: spreadX is 300 and offsetX is
		// -30, so x runs from -30 to 269.
		this.spreadX = this.width + (this.width / 4);
		this.spreadY = this.height + (this.height / 4);
		this.offsetX = (this.width - spreadX) / 2;
		this.offsetY = (this.height - spreadY) / 2;

		Particle.setCenter(this.width / 2, this.height / 2);

		color = 0x00ffffff;
		initParticles(1);
	}

	private final void initParticles(int maxParticles) {
		this.count = 1;
		// 1 << 4 gives 16 slots.
		int actual = this.count << 4;
		particles = new Particle[actual];
		for (int i = 0; i < actual; i++) {
			particles[i] = new Particle();
		}
		nextIndex = 0;
	}

	public final void render(Graphics g) {
		int targetX = offsetX;
		int targetY = offsetY;
		int remainX = spreadX;
		int remainY = spreadY;

		for (int i = 0; i < count; i++) {
			int sx = targetX + Rng.randomBelow(remainX);
			int sy = targetY + Rng.randomBelow(remainY);
			particles[nextIndex++].spawn(sx, sy);
		}

		// Wrapping after the loop works because 16 is a multiple of count; each particle lives 16
		// frames before it is reused.
		if (nextIndex == particles.length) {
			nextIndex = 0;
		}

		Graphics scene = g;
		// The clip stops particles spawned outside the area from drawing outside it.
		scene.setClip(0, 0, width, height);
		scene.setColor(color);

		int total = particles.length;
		for (int i = 0; i < total; i++) {
			particles[i].update();
			particles[i].draw(g);
		}
	}
}
