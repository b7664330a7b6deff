package com.obvilio.screen;

import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * An object on the map. Positions are fixed point (<<10). The action is a sprite frame, bit 31
 * mirrors it; the animation step runs over the frame's part groups. Record bytes (load):
 * 0 class, 1 typeId, 2 objectId, 3 x and 4 y in 8-pixel units, 5 sprite, 6 start action (low
 * 7 bits frame, bit 7 mirrored), then bytes the subclasses read.
 */
public class MapData {
    public int posX;
    public int posY;
    public int action;
    public int typeId;
    public int objectId;
    public boolean moving = true;
    public boolean flipped;
    public int boxTop;
    public int boxBottom;
    public int boxLeft;
    public int boxRight;
    public SceneHost events;
    public GameMode level;
    protected byte[] data;
    private Sprite sprite;
    private int step;
    private boolean actionDone;

    public MapData(int type, Sprite sprite) {
        this.typeId = type;
        this.sprite = sprite;
    }

    public final void setAction(int a) {
        action = a;
        step = 0;
        actionDone = false;
        int f = a & 0xffff;
        boxTop = sprite.frameTop[f];
        boxBottom = sprite.frameBottom[f];
        if ((a & 0x80000000) != 0) {
            boxLeft = -sprite.frameRight[f];
            boxRight = -sprite.frameLeft[f];
        } else {
            boxLeft = sprite.frameLeft[f];
            boxRight = sprite.frameRight[f];
        }
    }

    public final boolean isActionDone() {
        return actionDone;
    }

    public final void animate() {
        if (++step >= sprite.getFrameTime(action & 0xffff)) {
            step = 0;
            actionDone = true;
        }
    }

    public boolean load(byte[] data) {
        this.data = data;
        typeId = data[1];
        objectId = data[2];
        posX = ((data[3] & 0xff) << 3) << 10;
        posY = ((data[4] & 0xff) << 3) << 10;
        flipped = (data[6] & 0x80) != 0;
        setAction((flipped ? 0x80000000 : 0) | (data[6] & 0x7f));
        return true;
    }

    public void update() {
    }

    public void move() {
        if (moving)
            animate();
    }

    public void render(Graphics g, int x, int y) {
        sprite.drawFrame(g, (posX >> 10) - x, (posY >> 10) - y, action, step, 0);
    }

    public void placeAt(int x, int y, int targetId) {
        posX = x << 10;
        posY = y << 10;
        typeId = targetId;
    }

    public MapData attach(GameMode parent, int i) {
        level = parent;
        events = parent.host;
        objectId = i;
        return this;
    }

    // Position (0 x, 1 y) in pixels.
    public int getAnchor(int i) {
        return (i == 0 ? posX : posY) >> 10;
    }

    // Box size (0 width, 1 height) in pixels.
    public int getSpan(int i) {
        return i == 0 ? boxRight - boxLeft : boxBottom - boxTop;
    }

    /**
     * kind 0 tests this frame's hit box (its reach) against the other's box, any other kind box
     * against box.
     */
    public final boolean collides(MapData o, int kind) {
        int l = boxLeft, t = boxTop, r = boxRight, b = boxBottom;
        if (kind == 0) {
            int f = action & 0xffff;
            l = (action & 0x80000000) != 0 ? -sprite.hitRight[f] : sprite.hitLeft[f];
            t = sprite.hitTop[f];
            r = (action & 0x80000000) != 0 ? -sprite.hitLeft[f] : sprite.hitRight[f];
            b = sprite.hitBottom[f];
        }
        return (posX >> 10) + l < (o.posX >> 10) + o.boxRight && (o.posX >> 10) + o.boxLeft < (posX >> 10) + r
            && (posY >> 10) + t < (o.posY >> 10) + o.boxBottom && (o.posY >> 10) + o.boxTop < (posY >> 10) + b;
    }

    // View position that centres this object in a view viewW wide (fixed point).
    public final int getViewX(int viewW) {
        return posX - (viewW >> 1);
    }

    public final int getViewY(int viewH) {
        return posY - (viewH >> 1);
    }
}
