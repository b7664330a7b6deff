/*
 * Holds one item record decoded from a stream: two signed 16-bit source coordinates, then frame
 * count, speed and flags as signed bytes, seven bytes in all.
 */
package com.obvilio.data;

import java.io.DataInputStream;

public final class ItemInfo {
    private int srcX;
    private int srcY;
    private int frames;
    private int speed;
    private int flags;

    private ItemInfo() {
    }

    public final int getSrcX() {
        return this.srcX;
    }

    public final int getFrames() {
        return this.frames;
    }

    public final int getSrcY() {
        return this.srcY;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final int getFlags() {
        return this.flags;
    }

    final static ItemInfo read(DataInputStream in) {
        ItemInfo ii = new ItemInfo();
        try {
            ii.srcX = in.readShort();
            ii.srcY = in.readShort();
            ii.frames = in.readByte();
            ii.speed = in.readByte();
            ii.flags = in.readByte();
        } catch (Exception e) {
        }
        return ii;
    }

}
