package com.obvilio.data;

/**
 * One room of a stage: the map it uses (an entry of /res/stage.bin) and the player's start
 * position on it, in 8-pixel units.
 */
public final class StageData {
    private int tileId;
    private int offsetX;
    private int offsetY;

    public StageData(int tileId, int offsetX, int offsetY) {
        this.tileId = tileId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final int getTileId() {
        return tileId;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }
}
