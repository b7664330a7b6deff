package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The battle map: entry mapId of /res/m.bin holds byte tile width, byte tile height, byte
 * columns, byte rows and then one tile value per cell, row by row. Each value is drawn as a flat
 * block of its colour below the 12 px top bar.
 */
public final class TileMap {
    public int tileWidth;
    public int tileHeight;
    private int columns;
    private int rows;
    private byte[] tiles;
    private byte[] original;
    private int viewWidth;
    private int viewHeight;
    private int viewX;
    private int viewY;

    private static final int[] colors = {
            1335, 10506272, 7892560, 3355443, 7539205, 255, 7892560, 1335, 1335, 65535, 16777215};

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * mapId names the entry; column and type are not used by this layout. keep leaves a copy that
     * reset(false) restores.
     */
    public final void load(int mapId, int column, int type, boolean keep) {
        try {
            InputStream in = GameUtil.openStream("/res/m.bin", mapId);
            this.tileWidth = GameUtil.readByte(in);
            this.tileHeight = GameUtil.readByte(in);
            this.columns = GameUtil.readByte(in) & 0xff;
            this.rows = GameUtil.readByte(in) & 0xff;
            this.tiles = new byte[this.columns * this.rows];
            int got = 0;
            while (got < this.tiles.length) {
                got += in.read(this.tiles, got, this.tiles.length - got);
            }
            in.close();
            if (keep) {
                this.original = new byte[this.tiles.length];
                System.arraycopy(this.tiles, 0, this.original, 0, this.tiles.length);
            }
        } catch (Exception e) {
            System.out.println("Exception: map load err: id = " + mapId + " " + e);
        }
    }

    public final void reset() {
        this.viewX = GameScreen.cameraX >> 10;
        this.viewY = GameScreen.cameraY >> 10;
    }

    // false puts back the tiles as loaded, undoing setTile.
    public final void reset(boolean keepTiles) {
        if (!keepTiles && this.original != null) {
            System.arraycopy(this.original, 0, this.tiles, 0, this.tiles.length);
        }
        reset();
    }

    public final void release(boolean all) {
        this.tiles = null;
        if (all) {
            this.original = null;
        }
    }

    public final int getWidth() {
        return this.columns * this.tileWidth;
    }

    public final int getHeight() {
        return this.rows * this.tileHeight;
    }

    public final void setViewport(int x, int y) {
        this.viewX = x;
        this.viewY = y;
    }

    public final boolean isOverlayVisible() {
        return false;
    }

    // Pixel position to tile value; outside the map counts as wall (2).
    public final int getTile(int px, int py) {
        if (px < 0 || py < 0 || px >= getWidth() || py >= getHeight()) {
            return 2;
        }
        return this.tiles[py / this.tileHeight * this.columns + px / this.tileWidth];
    }

    // Pixel position; frame names the wall piece, which the flat blocks do not draw apart.
    public final void setTile(int px, int py, int frame, int value) {
        if (px < 0 || py < 0 || px >= getWidth() || py >= getHeight()) {
            return;
        }
        this.tiles[py / this.tileHeight * this.columns + px / this.tileWidth] = (byte) value;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 12, this.viewWidth, this.viewHeight);
        int c0 = this.viewX / this.tileWidth;
        int r0 = this.viewY / this.tileHeight;
        for (int r = r0; r < this.rows && (r - r0) * this.tileHeight <= this.viewHeight + this.tileHeight; r++) {
            for (int c = c0; c < this.columns && (c - c0) * this.tileWidth <= this.viewWidth + this.tileWidth; c++) {
                int t = this.tiles[r * this.columns + c];
                g.setColor(colors[t < 0 || t >= colors.length ? 0 : t]);
                g.fillRect(c * this.tileWidth - this.viewX, 12 + r * this.tileHeight - this.viewY, this.tileWidth, this.tileHeight);
            }
        }
        g.setClip(0, 0, 128, 160);
    }
}
