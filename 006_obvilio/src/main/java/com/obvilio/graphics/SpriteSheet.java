/*
 * Draws 40 rain streaks in a band of width by height that starts 12 pixels down. The constructor
 * scatters the drops, and each draw call paints every streak and then moves it 9 down and 3 left.
 * The arrays therefore carry the animation from one frame to the next.
 */
package com.obvilio.graphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The rain layer of the weather command: short falling streaks over the view.
 */
public final class SpriteSheet {
    private int width;
    private int height;
    private int[] dropX = new int[40];
    private int[] dropY = new int[40];
    private Random random = new Random();

    public SpriteSheet(int width, int height) {
        this.width = width;
        this.height = height;
        for (int i = 0; i < this.dropX.length; i++) {
            // The unsigned shift clears the sign bit, so the remainder stays in 0 to width-1.
            this.dropX[i] = (this.random.nextInt() >>> 1) % width;
            this.dropY[i] = (this.random.nextInt() >>> 1) % height;
        }
    }

    public final void draw(Graphics g) {
        g.setClip(0, 12, this.width, this.height);
        g.setColor(11184895);
        for (int i = 0; i < this.dropX.length; i++) {
            g.drawLine(this.dropX[i], 12 + this.dropY[i], this.dropX[i] - 2, 12 + this.dropY[i] + 6);
            this.dropY[i] += 9;
            this.dropX[i] -= 3;
            if (this.dropY[i] >= this.height || this.dropX[i] < 0) {
                this.dropY[i] = 0;
                this.dropX[i] = (this.random.nextInt() >>> 1) % this.width;
            }
        }
        g.setClip(0, 0, 128, 160);
    }
}
