/*
 * Steps through the frames of one animation drawn by a GameCanvas, with no sprite involved.
 * setFrame chooses the action and reads its length from the canvas, and each render draws the
 * current tick, then advances it and updates finished.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;

/**
 * 和精灵无关，单纯的只处理动画变换。
 * 
 */
public final class FrameAnimator {

    private GameCanvas target;
    private int frame;

    private int tick;
    private short frameLength;
    private boolean finished;
    private boolean looping;

    private FrameAnimator() {
    }

    /**
     * Returns null for a null canvas; a new animator starts at tick 0 and loops.
     */
    public static final FrameAnimator create(GameCanvas p) {
        if (p == null) {
            return null;
        }
        FrameAnimator b = new FrameAnimator();
        b.target = p;
        b.tick = 0;
        b.looping = true;
        return b;
    }

    public final void setFrame(int f) {
        this.frame = f;

        // Only the low 16 bits choose the action whose length is read; the full value still goes
        // to drawFrame. For an action out of range, frame is stored but the old length and tick
        // stay.
        int action = f & 0xffff;
        if (action < 0 || action > target.getMaxFrame()) {
            return;
        }
        this.frameLength = target.getFrameLength(action);
        this.tick = 0;
        this.finished = false;
    }

    public final void render(Graphics g, int x, int y) {
        this.target.drawFrame(g, x, y, this.frame, this.tick, 0);

        this.tick++;
        // With length 4 and no looping, ticks 0 to 3 are drawn and 3 then repeats, so finished
        // stays true from then on; a looping animation wraps to 0 and reports finished for that
        // one render only.
        if (this.tick >= this.frameLength) {
            if (looping) {
                this.tick = 0;
            } else {
                this.tick--;
            }
            this.finished = true;
        } else {
            finished = false;
        }
    }

    public final boolean isFinished() {
        return finished;
    }
}
