/*
 * Moves short-lived projectile sprites against the dungeon tile grid and removes them, with nearly
 * all behaviour keyed to identifiers 8 and 11. Each update copies velocity into a per-frame step,
 * then runs four direction checks in a fixed order. The first check whose tile scan blocks trims
 * the step to stop beside the tile, and its handler releases the sprite and spawns a bullet next
 * to the contact point. scanTiles walks the tiles and, through interactTile, erases or clears some
 * of them as it passes. think removes sprites that leave the camera view, finish their closing
 * animation, or travel too far from origin, which obtain sets at spawn.
 */
package com.obvilio.game;

import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Behaviour branches on the inherited identifier and cellIndex; only identifiers 8 and 11 get
 * lifetime, contact and blocking handlers.
 */
public final class PlayerSprite extends Sprite {

    /**
     * Spawn coordinate on one axis, in the same fixed-point units as posX and posY: obtain stores
     * x when opt_a is nonzero and y otherwise; think measures travelled distance from it for
     * identifier 11.
     */
    private int origin;
    /**
     * When true, scanTiles destroys tile 1 and keeps going instead of stopping on it; obtain sets
     * it and load resets it to false.
     */
    private boolean breakable;

    public PlayerSprite(int id, AnimationSet set) {
        super(id, set);
    }

    /**
     * Does nothing when GameScreen.checkBuildA() is true; otherwise releases the sprite.
     */
    public final void destroy() {
        if (GameScreen.checkBuildA()) {
            return;
        }
        super.release();
    }

    /**
     * Loads the base state, then clears breakable, so the flag must be set again after any reload;
     * always reports success.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        breakable = false;
        return true;
    }

    public final void update() {
        advanceFrame();
        // The step starts as the full velocity each frame; the direction checks below may shorten
        // it before it is added to the position.
        stepX = velX;
        stepY = velY;
        velX = velX;
        velY = velY;

        Hero gs = (Hero) scene.getPlayer();
        // Tile collision is skipped when GameScreen.isLevelFour() is true, and for identifier 8
        // while the hero is invincible; in those cases the sprite moves by its full velocity
        // through tiles.
        if (!GameScreen.isLevelFour() && (identifier != 8 || !gs.invincible)) {
            // Checks run in this order and stop at the first that returns true, so later
            // directions are neither scanned nor trimmed that frame; earlier checks that returned
            // false have still applied their tile side effects.
            if (tryStepRight()) {
                onInit();
            } else if (tryStepLeft()) {
                onStart();
            } else if (tryFallDown()) {
                onStop();
            } else if (tryRise()) {
                onTouch();
            }
        }

        // Positions are fixed-point with 10 fractional bits (the checks shift right by 10 to get
        // pixels), so the step is added in the same units.
        posX += stepX;
        posY += stepY;
    }

    /**
     * Per-frame lifetime logic keyed on identifier and current cell; cells 6 to 8 of identifier 8
     * form a closing sequence played in turn before removal.
     */
    public final void think() {
        if (identifier == 8) {
            switch (cellIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    // Cells 0 to 5 are the flying state: after sprite collisions, the sprite
                    // survives only while its position lies inside the rectangle from the camera
                    // origin spanning the view size, edges included.
                    checkCollisions();
                    if (posX >= GameCanvas.cameraX && posX <= GameCanvas.cameraX + cluster.viewWidth
                            && posY >= GameCanvas.cameraY && posY <= GameCanvas.cameraY + cluster.viewHeight) {
                        break;
                    }
                    /* left the visible area */
                    super.release();
                    return;
                }
                case 6: {
                    // isAnimDone gates each step of the closing sequence: 6 moves to 7, 7 moves to
                    // 8, and the end of 8 releases the sprite; collisions are still checked while
                    // each cell plays.
                    if (!isAnimDone()) {
                        checkCollisions();
                    } else {
                        setFrame(7);
                    }
                    break;
                }
                case 7: {
                    if (!isAnimDone()) {
                        checkCollisions();
                    } else {
                        setFrame(8);
                    }
                    break;
                }
                case 8: {
                    if (!isAnimDone()) {
                        checkCollisions();
                    } else {
                        super.release();
                    }
                    break;
                }
                default:
            }
        } else {
            // Identifiers other than 8 and 11 have no lifetime logic here.
            if (identifier != 11) {
                return;
            }
            switch (cellIndex) {
                case 0: {
                    checkCollisions();
                    if (posX >= GameCanvas.cameraX && posX <= GameCanvas.cameraX + cluster.viewWidth
                            && posY >= GameCanvas.cameraY && posY <= GameCanvas.cameraY + cluster.viewHeight) {
                        break;
                    }
                    /* left the visible area */
                    super.release();
                    return;
                }
                // Cells 1 and 2 have no view check and expire by distance. Only the first nonzero
                // velocity component is tested, in the order +x, -x, +y, -y, so a diagonal mover
                // is measured on x alone. Example: origin 10240 with velX positive is released
                // once posX reaches 10240 plus GameScreen.PARAM_16.
                case 1:
                case 2: {
                    checkCollisions();
                    /* released once the travelled distance from the origin reaches the limit */
                    if (velX > 0) {
                        if (posX - origin >= GameScreen.PARAM_16) {
                            super.release();
                        }
                        break;
                    }
                    if (velX < 0) {
                        if (origin - posX >= GameScreen.PARAM_16) {
                            super.release();
                        }
                        break;
                    }
                    if (velY > 0) {
                        if (posY - origin >= GameScreen.PARAM_16) {
                            super.release();
                        }
                        break;
                    }
                    if (velY < 0 && origin - posY >= GameScreen.PARAM_16) {
                        super.release();
                    }
                    break;
                }
                default:
            }
        }
    }

    /**
     * Handler for a block met with stepX zero or negative (found by tryStepRight): releases the
     * sprite and spawns a bullet 3 pixels (3072 fixed-point units) left of the trimmed position.
     * For identifier 8 the cell test repeats the check's own, which never blocks in cells 6 to 8.
     */
    protected final void onInit() {
        if (identifier == 11) {
            super.release();
            spawnBullet(Integer.MIN_VALUE + 2, posX + stepX - 3072, posY + stepY);
        } else if (identifier == 8 && cellIndex != 6 && cellIndex != 7 && cellIndex != 8) {
            super.release();
            spawnBullet(Integer.MIN_VALUE + 2, posX + stepX - 3072, posY + stepY);
        }
    }

    /**
     * Handler for a block met with stepX zero or positive (found by tryStepLeft): releases and
     * spawns a bullet 3 pixels right of the trimmed position.
     */
    protected final void onStart() {
        if (identifier == 11) {
            super.release();
            spawnBullet(2, posX + stepX + 3072, posY + stepY);
        } else if (identifier == 8 && cellIndex != 6 && cellIndex != 7 && cellIndex != 8) {
            super.release();
            spawnBullet(2, posX + stepX + 3072, posY + stepY);
        }
    }

    /**
     * Handler for a block met with stepY zero or positive (found by tryFallDown): releases and
     * spawns a bullet 3 pixels below the trimmed position.
     */
    protected final void onStop() {
        if (identifier == 11) {
            super.release();
            spawnBullet(0x40000003, posX + stepX, posY + stepY + 3072);
        } else if (identifier == 8 && cellIndex != 6 && cellIndex != 7 && cellIndex != 8) {
            super.release();
            spawnBullet(0x40000003, posX + stepX, posY + stepY + 3072);
        }
    }

    /**
     * Handler for a block met with stepY zero or negative (found by tryRise): releases and spawns
     * a bullet 6 pixels (6144 units) above the trimmed position.
     */
    protected final void onTouch() {
        if (identifier == 11) {
            super.release();
            spawnBullet(3, posX + stepX, posY + stepY - 6144);
        } else if (identifier == 8 && cellIndex != 6 && cellIndex != 7 && cellIndex != 8) {
            super.release();
            spawnBullet(3, posX + stepX, posY + stepY - 6144);
        }
    }

    /**
     * Resolves horizontal motion with stepX zero or negative against tiles at the left edge, posX
     * in pixels plus borderX, scanning columns from the current edge toward the stepped edge.
     */
    protected final boolean tryStepRight() {
        boolean blocked = false;

        if (stepX <= 0) {
            int bx = dungeon.tileColumnWidth;
            int by = dungeon.tileRowHeight;

            // Each bound snaps down to the start of its tile: pixel = fixed >> 10, plus the edge
            // offset, divided and multiplied by the tile size. Example with borderX -4 and tile
            // width 16: posX 60 px gives edge 56, column 48; stepX -12 px gives edge 44, column
            // 32, so columns 48 then 32 are scanned.
            int x_start = (((posX >> 10) + (borderX)) / bx) * bx;
            int x_end   = (((posX + stepX >> 10) + (borderX)) / bx) * bx;
            int y_start = (((posY >> 10) + (borderZ)) / by) * by;
            int y_end   = (((posY >> 10) + (borderW)) / by) * by;

            int[] carry = new int[1];
            int x = x_start;
            while (x >= x_end) {
                if (scanTiles(x, y_start, x, y_end, 0, by, carry)) {
                    // Blocks only outside cells 6 to 8; during those cells the tiles are still
                    // scanned, and may be erased, but the sprite passes on.
                    if (cellIndex != 6) {
                        if (cellIndex != 7) {
                            if (cellIndex != 8) {
                                velX = 0;
                                // Puts the left edge one pixel past the blocking column's right
                                // side. With column 32 from the example: ((32 + 16 + 1) << 10) -
                                // (60 - 4) * 1024 gives -7 px, leaving the edge at pixel 49.
                                stepX = ((x + bx + 1) << 10) - (posX + ((borderX) << 10));
                                blocked = true;
                            }
                        }
                    }
                }
                x -= bx;
            }
        }

        return blocked;
    }

    protected final boolean tryStepLeft() {
        boolean blocked = false;

        // Mirror of tryStepRight for stepX zero or positive, using the right edge offset borderY
        // and scanning columns toward increasing x.
        if (stepX >= 0) {
            int bx = dungeon.tileColumnWidth;
            int by = dungeon.tileRowHeight;

            int x_start = (((posX >> 10) + (borderY)) / bx) * bx;
            int x_end   = (((posX + stepX >> 10) + (borderY)) / bx) * bx;
            int y_start = (((posY >> 10) + (borderZ)) / by) * by;
            int y_end   = (((posY >> 10) + (borderW)) / by) * by;

            int[] carry = new int[1];
            int x = x_start;
            while (x <= x_end) {
                if (scanTiles(x, y_start, x, y_end, 0, by, carry)) {
                    if (cellIndex != 6) {
                        if (cellIndex != 7) {
                            if (cellIndex != 8) {
                                velX = 0;
                                // Puts the right edge one pixel before the blocking column's left
                                // side: x - 1 pixels, minus posX plus borderY, in fixed point.
                                stepX = ((x - 1) << 10) - (posX + ((borderY) << 10));
                                blocked = true;
                            }
                        }
                    }
                }
                x += bx;
            }
        }

        return blocked;
    }

    protected final boolean tryFallDown() {
        boolean blocked = false;

        // Handles stepY zero or positive: scans rows below the bottom edge (borderW), each row
        // across the columns from the borderX edge to the borderY edge.
        if (stepY >= 0) {
            int bx = dungeon.tileColumnWidth;
            int by = dungeon.tileRowHeight;

            int x_start = (((posX >> 10) + (borderX)) / bx) * bx;
            int x_end   = (((posX >> 10) + (borderY)) / bx) * bx;
            int y_start = (((posY >> 10) + (borderW)) / by) * by;
            int y_end   = (((posY + stepY >> 10) + (borderW)) / by) * by;

            int[] carry = new int[1];
            int y = y_start;
            while (y <= y_end) {
                if (scanTiles(x_start, y, x_end, y, bx, 0, carry)) {
                    if (cellIndex != 6 && cellIndex != 7 && cellIndex != 8) {
                        // Vertical blocks clear accelY along with velY, while the horizontal
                        // checks clear only velX.
                        accelY = 0;
                        velY = 0;
                        // Puts the bottom edge one pixel above the blocking row: (y - 1) pixels
                        // minus posY plus borderW, in fixed point.
                        stepY = ((y - 1) << 10) - (posY + ((borderW) << 10));
                        blocked = true;
                    }
                }
                y += by;
            }
        }

        return blocked;
    }

    protected final boolean tryRise() {
        boolean blocked = false;

        // Handles stepY zero or negative against the top edge (borderZ), scanning rows toward
        // decreasing y.
        if (stepY <= 0) {
            int bx = dungeon.tileColumnWidth;
            int by = dungeon.tileRowHeight;

            int x_start = (((posX >> 10) + (borderX)) / bx) * bx;
            int x_end   = (((posX >> 10) + (borderY)) / bx) * bx;
            int y_start = (((posY >> 10) + (borderZ)) / by) * by;
            int y_end   = (((posY + stepY >> 10) + (borderZ)) / by) * by;

            int[] carry = new int[1];
            int y = y_start;
            while (y >= y_end) {
                if (scanTiles(x_start, y, x_end, y, bx, 0, carry)) {
                    if (cellIndex != 6) {
                        if (cellIndex != 7) {
                            if (cellIndex != 8) {
                                accelY = 0;
                                velY = 0;
                                // Puts the top edge one pixel below the blocking row: row start
                                // plus tile height plus 1, minus the current top edge.
                                stepY = ((y + by + 1) << 10) - (posY + ((borderZ) << 10));
                                blocked = true;
                            }
                        }
                    }
                }
                y -= by;
            }
        }

        return blocked;
    }

    /**
     * Walks tiles from (x, y) to (x_end, y_end) in pixel coordinates, stepping by dx when it is
     * nonzero, otherwise by dy; the callers here pass one as 0 and the other as the tile size.
     * Returns true at once on a stopping tile, or at the end if any tile was destroyed on the way.
     * carry[0] receives the scan-axis coordinate of the recorded tile; callers here start it at 0.
     */
    protected final boolean scanTiles(int x, int y, int x_end, int y_end, int dx, int dy, int[] carry) {
        int tile;
        int step_x = dx;
        int step_y = dy;
        Hero gs = (Hero) scene.getPlayer();

        if (step_x != 0) {
            boolean result = false;
            if (step_x < 0) {
                while (x >= x_end) {
                    tile = dungeon.getTile(x, y);
                    // For the projectile identifiers, tiles 2, 6 and 9 are destroyed through
                    // interactTile and counted as a hit without ending the walk, so one sweep can
                    // break several tiles. Tile 9 hit by identifier 11 while the hero's trapActive
                    // is false also spawns a spark 120, 136 pixels from the camera origin.
                    if (identifier == 8 || identifier == 11) {
                        if (tile == 2 || tile == 6 || tile == 9) {
                            if (tile == 9) {
                                if (identifier == 11) {
                                    if (!gs.trapActive) {
                                        spawnSpark(0, GameCanvas.cameraX + 120 * 1024, GameCanvas.cameraY + 136 * 1024);
                                    }
                                }
                            }
                            interactTile(tile, x, y);
                            carry[0] = x;
                            result = true;
                        } else if (tile == 7) {
                            if (cellIndex == 6 || cellIndex == 7 || cellIndex == 8) {
                                dungeon.markTile(x, y);
                            }
                        } else if (tile != 1 || !breakable) {
                            if (acceptsTile(tile)) {
                                carry[0] = x;
                                return true;
                            }
                        } else {
                            interactTile(tile, x, y);
                            carry[0] = x;
                            result = true;
                        }
                    } else if (carry[0] != 1) {
                        if (acceptsTile(tile)) {
                            carry[0] = x;
                            return true;
                        }
                    } else if (isTileOpen(tile)) {
                        carry[0] = x;
                        return true;
                    }
                    x += step_x;
                }
            } else {
                // Same rules, walking toward increasing x.
                while (x <= x_end) {
                    tile = dungeon.getTile(x, y);
                    if (identifier == 8 || identifier == 11) {
                        if (tile == 2 || tile == 6 || tile == 9) {
                            if (tile == 9) {
                                if (identifier == 11) {
                                    if (!gs.trapActive) {
                                        spawnSpark(0, GameCanvas.cameraX + 120 * 1024, GameCanvas.cameraY + 136 * 1024);
                                    }
                                }
                            }
                            interactTile(tile, x, y);
                            carry[0] = x;
                            result = true;
                        } else if (tile == 7) {
                            if (cellIndex == 6 || cellIndex == 7 || cellIndex == 8) {
                                dungeon.markTile(x, y);
                            }
                        } else if (tile != 1 || !breakable) {
                            if (acceptsTile(tile)) {
                                carry[0] = x;
                                return true;
                            }
                        } else {
                            interactTile(tile, x, y);
                            carry[0] = x;
                            result = true;
                        }
                    } else if (carry[0] != 1) {
                        if (acceptsTile(tile)) {
                            carry[0] = x;
                            return true;
                        }
                    } else if (isTileOpen(tile)) {
                        carry[0] = x;
                        return true;
                    }
                    x += step_x;
                }
            }
            return result;
        }

        // Vertical walk toward decreasing y; carry[0] records y instead of x.
        if (step_y < 0) {
            boolean result = false;
            while (y >= y_end) {
                tile = dungeon.getTile(x, y);
                if (identifier == 8 || identifier == 11) {
                    if (tile == 2 || tile == 6 || tile == 9) {
                        if (tile == 9) {
                            if (identifier == 11) {
                                if (!gs.trapActive) {
                                    spawnSpark(0, GameCanvas.cameraX + 120 * 1024, GameCanvas.cameraY + 136 * 1024);
                                }
                            }
                        }
                        interactTile(tile, x, y);
                        carry[0] = y;
                        result = true;
                    } else if (tile == 7) {
                        if (cellIndex == 6 || cellIndex == 7 || cellIndex == 8) {
                            dungeon.markTile(x, y);
                        }
                    } else if (tile != 1 || !breakable) {
                        if (acceptsTile(tile)) {
                            carry[0] = y;
                            return true;
                        }
                    } else {
                        interactTile(tile, x, y);
                        carry[0] = y;
                        result = true;
                    }
                } else if (carry[0] != 1) {
                    if (acceptsTile(tile)) {
                        carry[0] = y;
                        return true;
                    }
                } else if (isTileOpen(tile)) {
                    carry[0] = y;
                    return true;
                }
                y += step_y;
            }
            return result;
        }

        {
            // Vertical walk toward increasing y, used by the column scans of the horizontal
            // checks. Unlike the other three walks, other sprite kinds here always use acceptsTile
            // and never consult carry[0].
            boolean result = false;
            while (y <= y_end) {
                tile = dungeon.getTile(x, y);
                if (identifier == 8 || identifier == 11) {
                    if (tile == 2 || tile == 6 || tile == 9) {
                        if (tile == 9) {
                            if (identifier == 11) {
                                if (!gs.trapActive) {
                                    spawnSpark(0, GameCanvas.cameraX + 120 * 1024, GameCanvas.cameraY + 136 * 1024);
                                }
                            }
                        }
                        interactTile(tile, x, y);
                        carry[0] = y;
                        result = true;
                    } else if (tile == 7) {
                        if (cellIndex == 6 || cellIndex == 7 || cellIndex == 8) {
                            dungeon.markTile(x, y);
                        }
                    } else if (tile != 1 || !breakable) {
                        if (acceptsTile(tile)) {
                            carry[0] = y;
                            return true;
                        }
                    } else {
                        interactTile(tile, x, y);
                        carry[0] = y;
                        result = true;
                    }
                } else if (acceptsTile(tile)) {
                    carry[0] = y;
                    return true;
                }
                y += step_y;
            }
            return result;
        }
    }

    /**
     * Ignores coordinates outside the dungeon's pixel bounds. Tiles 1, 2 and 9 are erased; tile 6
     * is cleared and the hero's fillTile gets the tile column and row, found by dividing the pixel
     * coordinates by the tile size; other values do nothing.
     */
    private void interactTile(int tileVal, int x, int y) {
        if (x < 0 || x >= dungeon.getPixelWidth() || y < 0 || y >= dungeon.getPixelHeight()) {
            return;
        }
        switch (tileVal) {
            case 1:
            case 2:
            case 9:
                dungeon.eraseTile(x, y);
                return;
            case 6:
                dungeon.clearTile(x, y);
                ((Hero) scene.getPlayer()).fillTile(x / dungeon.tileColumnWidth, y / dungeon.tileRowHeight, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Draws nothing.
     */
    public final void paint(Graphics g) {
    }

    /**
     * Contact between the two projectile kinds: each side releases itself when it touches the
     * other kind and reports true; every other pairing returns false with no change.
     */
    protected final boolean onContact(Sprite other) {
        switch (other.identifier) {
            case 8:
                if (identifier == 11) {
                    super.release();
                    return true;
                }
                return false;
            case 11:
                if (identifier == 8) {
                    super.release();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns false in every case. For identifier 8 in cells 6 to 8 nothing else happens;
     * otherwise the sprite is also released.
     */
    protected final boolean canCollideWith(Sprite other) {
        if (identifier == 8) {
            if (cellIndex == 6 || cellIndex == 7 || cellIndex == 8) {
                return false;
            }
        }
        super.release();
        return false;
    }

    /**
     * Tiles that end a scan: 1, 2, 9 and 10. For the projectile kinds, scanTiles takes 2, 9 and
     * breakable 1 before reaching this test.
     */
    public final boolean acceptsTile(int tileVal) {
        return tileVal == 1 || tileVal == 2 || tileVal == 9 || tileVal == 10;
    }

    /**
     * Spawns through BattleScene.instance.spawnUnit with -1 and returns null when it yields none.
     * origin and breakable are assigned before setup places the sprite at x, y with the cell and
     * options.
     */
    public static PlayerSprite obtain(int type_id, int cell_id, int x, int y,
            int opt_a, int opt_b, boolean param_breakable) {

        PlayerSprite sprite = (PlayerSprite) BattleScene.instance.spawnUnit(type_id, -1);
        if (sprite != null) {
            // opt_a chooses the stored axis, but think picks the axis from the velocity, so both
            // must point the same way for the distance limit to measure the right coordinate.
            sprite.origin = opt_a != 0 ? x : y;
            sprite.breakable = param_breakable;
            sprite.setup(cell_id, x, y, opt_a, opt_b);
        }
        return sprite;
    }
}
