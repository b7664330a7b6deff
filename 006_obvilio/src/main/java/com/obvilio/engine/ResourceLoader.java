package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation resources by id, read from entry id of /res/a.bin: byte image bank, byte half width,
 * byte half height, byte animation count, then per animation a byte frame count and per frame a
 * short bank entry and a signed byte x and y offset. Resources loaded with mode 1 stay; mode 2
 * ones are dropped by endLoad.
 */
public final class ResourceLoader {
    private static ResourceLoader[] cache = new ResourceLoader[45];
    private static int[] modes = new int[45];

    public int bankId;
    public int halfWidth;
    public int halfHeight;
    private short[][] frames;
    private byte[][] frameX;
    private byte[][] frameY;
    private ImageBank bank;

    private ResourceLoader() {
    }

    public final int getFrameCount(int anim) {
        return this.frames[(anim & 0xffff) % this.frames.length].length;
    }

    /**
     * Draws frame of animation anim centred on (x, y). The flip bits of flags (31, 30) mirror the
     * entry and its offsets.
     */
    public final void draw(Graphics g, int x, int y, int anim, int frame, int flags) {
        if (this.bank == null) {
            return;
        }
        int a = (anim & 0xffff) % this.frames.length;
        int f = frame % this.frames[a].length;
        int flip = (anim | flags) & 0xC0000000;
        int dx = this.frameX[a][f];
        int dy = this.frameY[a][f];
        if ((flip & 0x80000000) != 0) {
            dx = -dx;
        }
        if ((flip & 0x40000000) != 0) {
            dy = -dy;
        }
        this.bank.drawFrame(g, x + dx, y + dy, this.frames[a][f] | flip);
        g.setClip(0, 0, 128, 160);
    }

    public static ResourceLoader get(int id) {
        return cache[id];
    }

    public static ResourceLoader load(int id) {
        if (cache[id] != null) {
            return cache[id];
        }
        return load(id, 0);
    }

    public static ResourceLoader load(int id, int mode) {
        if (cache[id] != null) {
            if (modes[id] != 1) {
                modes[id] = mode;
            }
            return cache[id];
        }
        try {
            InputStream in = GameUtil.openStream("/res/a.bin", id);
            ResourceLoader r = new ResourceLoader();
            r.bankId = GameUtil.readByte(in);
            r.halfWidth = GameUtil.readByte(in);
            r.halfHeight = GameUtil.readByte(in);
            int count = GameUtil.readByte(in);
            r.frames = new short[count][];
            r.frameX = new byte[count][];
            r.frameY = new byte[count][];
            for (int i = 0; i < count; i++) {
                int n = GameUtil.readByte(in);
                r.frames[i] = new short[n];
                r.frameX[i] = new byte[n];
                r.frameY[i] = new byte[n];
                for (int k = 0; k < n; k++) {
                    r.frames[i][k] = GameUtil.readShort(in);
                    r.frameX[i][k] = GameUtil.readByte(in);
                    r.frameY[i][k] = GameUtil.readByte(in);
                }
            }
            in.close();
            r.bank = ImageBank.load(r.bankId, mode);
            cache[id] = r;
            modes[id] = mode;
            return r;
        } catch (Exception e) {
            System.out.println("Exception: when load resource: " + id + " " + e);
            return null;
        }
    }

    public static boolean hasMode(int id, int mode) {
        return cache[id] != null && modes[id] == mode;
    }

    public static void unload(int id) {
        cache[id] = null;
        modes[id] = 0;
    }

    // Drops the resources of the last level (mode 2), the mode 0 ones and the unlocked image banks.
    public static void endLoad() {
        for (int i = 0; i < cache.length; i++) {
            if (modes[i] == 2 || modes[i] == 0) {
                unload(i);
            }
        }
        ImageBank.releaseUnlocked();
    }
}
