package com.obvilio.menu;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.CompositeSprite;

public final class FrameAnimation {
	public static final FrameAnimation create(CompositeSprite compositesprite) {
		if(compositesprite == null) {
			// A null sprite gives no animation.
			return null;
		} else {
			FrameAnimation frameanimation = new FrameAnimation();
			frameanimation.frames = compositesprite;
			frameanimation.tick = 0;
			// loop is only set here, so every animation loops.
			frameanimation.loop = true;
			return frameanimation;
		}
	}

	// Only the low 16 bits select the animation entry.
	public final void setFrame(int i) {
		// The full value, high bits included, is passed to paint. 0x10003 takes entry 3's
		// duration.
		frameIndex = i;
		int index;
		// An out-of-range entry keeps the previous duration and tick.
		if((index = i & 0xffff) >= 0 && index < frames.getEntryCount()) {
			frameDuration = frames.getEntryIndex(index);
			tick = 0;
		}
	}

	// Draws the current tick, then advances it; looping restarts, otherwise it holds the last tick.
	public final void draw(Graphics g2d, int x, int y) {
		frames.paint(g2d, x, y, frameIndex, tick, 0);
		this.tick++;
		if(this.tick < this.frameDuration)
			return;
		if(this.loop) {
			this.tick = 0;
			return;
		} else {
			// With a duration of 3, the ticks go 0, 1, 2, 2, 2.
			this.tick--;
			return;
		}
	}

	private FrameAnimation() {
	}

	private CompositeSprite frames;
	private int frameIndex;
	private boolean loop;
	private int tick;
	private short frameDuration;
}
