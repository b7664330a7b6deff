package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Image banks by id: entry rectangles inside one image. Banks loaded with mode 0 are freed by
 * releaseUnlocked; other modes stay until released by id.
 */
public abstract class ImageBank {
    public int width;
    public int height;
    public int entryCount;
    public int frameCount;
    public short[] offsetX;
    public short[] offsetY;
    public short[] widths;
    public short[] heights;
    // Flip bits of the entry being drawn.
    public static int flipXHigh;
    public static int flipXLow;
    public static int flipYHigh;
    public static int flipYLow;
    private static ImageBank[] banks = new ImageBank[40];
    private static int[] modes = new int[40];

    protected ImageBank() {
    }

    public abstract void drawBar(Graphics g, int x, int y, int frame, int clipWidth, int clipHeight);

    public abstract void release();

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        drawBar(g, x, y, frame, 0, 0);
    }

    public final int getWidth(int i) {
        return this.widths[i & 0xfff];
    }

    public final int getHeight(int i) {
        return this.heights[i & 0xfff];
    }

    /**
     * Entry id of /res/t.bin: one byte read here, the rest read by ApngSprite. The picture is
     * entry id of /res/apng.bin. A mode of 1 is kept once set.
     */
    public static ImageBank load(int id, int mode) {
        if (banks[id] != null) {
            if (modes[id] != 1) {
                modes[id] = mode;
            }
            return banks[id];
        }
        try {
            InputStream in = GameUtil.openStream("/res/t.bin", id);
            GameUtil.readByte(in);
            banks[id] = ApngSprite.load(in, id);
            modes[id] = mode;
            return banks[id];
        } catch (Exception e) {
            System.out.println("Exception: image bank load err: id = " + id + " " + e);
            return null;
        }
    }

    public static ImageBank load(int id) {
        return load(id, 0);
    }

    public static void release(int id) {
        if (banks[id] != null) {
            banks[id].release();
            banks[id] = null;
            modes[id] = 0;
        }
    }

    public static void releaseUnlocked() {
        for (int i = 0; i < banks.length; i++) {
            if (modes[i] == 0 && banks[i] != null) {
                banks[i].release();
                banks[i] = null;
            }
        }
    }
}
