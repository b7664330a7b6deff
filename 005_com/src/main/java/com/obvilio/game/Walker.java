/*
 * Handles three sprite types. Type 15 is a box that calls back into the hero when the hero reaches
 * its middle third. Type 16 tracks up to two map units by index, and when one lines up with its
 * row or column and the tile scan allows, it spawns a chain of child walkers toward that unit, at
 * most once per 2 seconds per axis. Children keep a parent link; each frame they check collisions
 * until their animation ends and then release themselves. Positions use 10 fractional bits.
 */
package com.obvilio.game;

import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameUtil;

/**
 * Sprites of types 15, 16 and 17: a zone that acts on the hero, and an
 * emitter that spawns child sprites toward its targets.
 */
public final class Walker extends Sprite {
    /** Value handed to the hero when it touches a type 15 walker. */
    private int damage;
    /** Timestamp of the last horizontal attack. */
    private long lastAttack;
    /** Timestamp of the last vertical attack. */
    private long lastSpawn;
    /** Number of target sprites being tracked. */
    private int spawnCount;
    /** Indices of the target sprites in BattleScene.units. */
    private int[] targetIndices = new int[2];
    /** Reference to the parent sprite that spawned this one (if applicable). */
    private Walker parent;
    /** Cooldown timer for parent-child sprite interactions. */
    private int cooldown;

    /**
     * Constructs a new Walker sprite.
     * @param type the type ID of this sprite
     * @param animSet the animation set for rendering
     */
    public Walker(int type, AnimationSet animSet) {
      super(type, animSet);
    }

    @Override
    /**
     * Loads walker parameters from a binary buffer.
     * @param data the data buffer
     * @return true if successful
     */
    public final boolean load(byte[] data) {
        super.load(data);
        if (this.identifier == 15) {
            // Byte 7 means damage for type 15, but a target count for type 16.
            this.damage = GameUtil.readLittleEndian(data, 7, 1);
        } else if (this.identifier == 16) {
            // targetIndices holds two entries, read from bytes 8 and 9.
            this.spawnCount = GameUtil.readLittleEndian(data, 7, 1);
            this.targetIndices[0] = GameUtil.readLittleEndian(data, 8, 1);
            this.targetIndices[1] = GameUtil.readLittleEndian(data, 9, 1);
            this.cooldown = 0;
            this.parent = null;
        }
        return true;
    }

    @Override
    public final void think() {
        if (this.identifier == 15) {
            if (this.cellIndex == 0) {
                // borderX and borderY are the left and right offsets, borderZ and borderW the top
                // and bottom ones. For a box 30 pixels wide, margin is 10, so the hero must be
                // strictly between 10 and 20 pixels in.
                int left = (this.posX >> 10) + this.borderX;
                int right = (this.posX >> 10) + this.borderY;
                int top = (this.posY >> 10) + this.borderZ;
                int bottom = (this.posY >> 10) + this.borderW;
                int marginX = (right - left) / 3;
                int marginY = (bottom - top) / 3;
                Hero h = (Hero)scene.getPlayer();
                int heroX = h.posX >> 10;
                int heroY = h.posY >> 10;
                // hero.onContact is called only once the hero is inside the middle third.
                if (heroX > left + marginX && heroX < right - marginX && heroY > top + marginY && heroY < bottom - marginY && h.onContact(this)) {
                    this.canCollideWith(h);
                }
            }
        } else if (this.identifier == 17) {
            if (this.isAnimDone()) {
                this.release();
            } else {
                this.checkCollisions();
                // Refreshes the parent's countdown to 30 only after it has run below zero.
                if (this.parent != null && this.parent.cooldown < 0) {
                    this.parent.cooldown = 30;
                }
            }
        } else if (this.identifier == 16) {
            // A type 16 walker with no targets does nothing.
            if (this.spawnCount == 0) {
                return;
            }
            --this.cooldown;
            int[][] targets = new int[this.spawnCount][2];
            int targetX = this.posX >> 10;
            int targetY = this.posY >> 10;
            for (int i = 0; i < this.spawnCount; ++i) {
                targets[i][0] = BattleScene.units[this.targetIndices[i]].posX >> 10;
                targets[i][1] = BattleScene.units[this.targetIndices[i]].posY >> 10;
            }
            int[] isBlocked = new int[]{0};
            for (int i = 0; i < this.spawnCount; ++i) {
                // A target within 3 pixels of this row triggers a horizontal scan that steps by
                // column width; a false result lets the walker fire.
                if (Math.abs(targets[i][1] - targetY) < 3) {
                    if (!this.scanTiles(targetX, targetY, targets[i][0], targets[i][1], dungeon.tileColumnWidth, 0, isBlocked)) {
                        // Returning here also skips the remaining targets for this frame.
                        if (GameScreen.timeMillis() - this.lastAttack <= 2000L) {
                            return;
                        }
                        this.lastAttack = GameScreen.timeMillis();
                        if (this.cellIndex != 1) {
                            this.setFrame(1);
                        }
                        // Children start 8 pixels (8192 >> 10) right and are spaced 12 pixels
                        // apart up to the target. From x 100 toward 150, they appear at 108, 120,
                        // 132 and 144. A target to the left gets none.
                        for (int step = 0; this.posX + 8192 + (step * 12 << 10) < targets[i][0] << 10; ++step) {
                            Walker u;
                            if ((u = (Walker)spawnInRange(0, this.posX + 8192 + (step * 12 << 10), this.posY)) != null) {
                                Walker walker = u;
                                u.parent = this;
                            }
                        }
                    } else if (this.cellIndex != 0) {
                        this.setFrame(0);
                    }
                }
                if (Math.abs(targets[i][0] - targetX) < 3) {
                    if (!this.scanTiles(targetX, targetY, targets[i][0], targets[i][1], 0, dungeon.tileRowHeight, isBlocked)) {
                        if (GameScreen.timeMillis() - this.lastSpawn <= 2000L) {
                            return;
                        }
                        this.lastSpawn = GameScreen.timeMillis();
                        if (this.cellIndex != 1) {
                            this.setFrame(1);
                        }
                        // The vertical chain starts 16 pixels (16384 >> 10) below and extends only
                        // downward.
                        for (int step = 0; this.posY + 16384 + (step * 12 << 10) < targets[i][1] << 10; ++step) {
                            Walker u;
                            if ((u = (Walker)spawnInRange(1, this.posX, this.posY + 16384 + (step * 12 << 10))) != null) {
                                Walker walker = u;
                                u.parent = this;
                            }
                        }
                    } else if (this.cellIndex != 0) {
                        this.setFrame(0);
                    }
                }
            }
        }
    }

    @Override
    protected final boolean canCollideWith(Sprite sprite) {
        // Only types 0 and 23 are handled. Type 15 hands its damage to the hero and returns false,
        // while type 17 shows the frame matching its orientation and returns true.
        block2: switch (sprite.identifier) {
            case 0: //fallthrough
            case 23: {
                switch (this.identifier) {
                    case 15: {
                        Hero h = (Hero)sprite;
                        h.moveToSprite(this.damage);
                        break block2;
                    }
                    case 17: {
                        this.setFrame(this.orientation);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final boolean acceptsTile(int tileId) {
        // Walkers accept tiles 1, 2, 6 and 10 and refuse every other ID.
        if (tileId != 1 && tileId != 2 && tileId != 6 && tileId != 10) {
            return false;
        }
        return true;
    }
}
