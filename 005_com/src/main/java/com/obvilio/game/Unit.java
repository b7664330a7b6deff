/*
 * Gives map sprites behaviour chosen by their type number in think. Positions use 10 fractional
 * bits, so value >> 10 gives pixels. Some types call enterScene: it converts them to screen
 * pixels, drops them from BattleScene.units, and hands them to drawAll. There the type 13 unit is
 * kept apart as focusUnit, and the rest go in activeList. drawAll draws and moves them each frame
 * and removes those that leaveScene queued. initSlots and drawSlots manage stage-specific
 * background sprites of type 32, whose free or busy state lives in slotTable.
 */
package com.obvilio.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameUtil;
import com.obvilio.particle.ParticleSystem;

/**
 * A sprite with type-specific behaviour. Some units leave the map and are
 * then drawn in screen coordinates.
 */
public final class Unit extends Sprite {
    /** The movement mode for patrolling units. */
    private int moveMode;
    /** Minimum X boundary for patrolling. */
    private int minX;
    /** Maximum X boundary for patrolling. */
    private int maxX;
    /** Minimum Y boundary for patrolling. */
    private int minY;
    /** Maximum Y boundary for patrolling. */
    private int maxY;
    /** Starting X position for movement calculations. */
    private int startX;
    /** Ending X position for movement calculations. */
    private int endX;
    /** Starting Y position for movement calculations. */
    private int startY;
    /** Ending Y position for movement calculations. */
    private int endY;
    /** Set when the unit has been moved into screen space. */
    public boolean active;
    /** Whether a type 13 unit has reached its destination. */
    public boolean engaged;
    /** Countdown used by a type 13 unit after it has arrived. */
    private int timer;
    /** Row of slotTable that a type 32 unit was spawned into. */
    private int slotIndex;
    /** Start time, in milliseconds, of a type 36 unit's timed phase. */
    public long startTime;
    /** Length in seconds of that timed phase. */
    public int durationSec;
    /** When set, a finished type 18 unit resets and respawns a defeated hero. */
    public boolean locked;
    /** Charge of type 27 units; cleared when one is hit by a type 11 sprite. */
    private static int ammo;
    /** Units currently drawn in screen space. */
    private static Vector activeList = new Vector(10);
    /** Array of units to remove after processing. */
    private static Unit[] removeList = new Unit[10];
    /** Number of units marked for removal. */
    private static int removeCount;
    /** The type 13 unit, drawn after all others. */
    private static Unit focusUnit;
    /** Particle system drawn for stage 1. */
    private static ParticleSystem background;
    /** Per-slot state of the type 32 units spawned by drawSlots. */
    private static int[][] slotTable = new int[6][2];

    /**
     * Constructs a new Unit.
     * @param type the type ID of this unit
     * @param animSet the animation set for rendering
     */
    public Unit(int type, AnimationSet animSet) {
        super(type, animSet);
        // Type 21 starts both timers at creation, so its phase changes in think count from this
        // moment; type 27 refills the shared ammo.
        switch (this.identifier) {
            case 21:
                this.lastTime = GameScreen.timeMillis();
                this.nextTime = GameScreen.timeMillis();
                break;
            case 27:
                ammo = 31;
                break;
        }
    }

    @Override
    /**
     * Loads unit data from a binary buffer.
     * @param data the data buffer
     * @return true if successful
     */
    public final boolean load(byte[] data) {
        // Reads the base fields first; the extra bytes for type 20 are tile coordinates at offsets
        // 7 to 10.
        super.load(data);
        if (this.identifier == 18) {
            this.repeating = false;
        } else if (this.identifier == 27) {
            ammo = 31;
        } else if (this.identifier == 20) {
            this.startX = GameUtil.readLittleEndian(data, 7, 1);
            this.startY = GameUtil.readLittleEndian(data, 8, 1);
            this.endX = GameUtil.readLittleEndian(data, 9, 1);
            this.endY = GameUtil.readLittleEndian(data, 10, 1);
            // The checks run in order, and a vertical difference overrides a horizontal one. For
            // start (2,5) and end (8,5), mode 1000 is kept with minX 2 and maxX 8. For start (2,3)
            // and end (8,9), the last check wins and sets mode 2000.
            if (this.startX > this.endX) {
                this.moveMode = 100;
                this.minX = this.endX;
                this.maxX = this.startX;
            }
            if (this.startX < this.endX) {
                this.moveMode = 1000;
                this.minX = this.startX;
                this.maxX = this.endX;
            }
            if (this.startY > this.endY) {
                this.moveMode = 300;
                this.minY = this.endY;
                this.maxY = this.startY;
            }
            if (this.startY < this.endY) {
                this.moveMode = 2000;
                this.minY = this.startY;
                this.maxY = this.endY;
            }
        } else if (this.identifier == 21) {
            this.lastTime = GameScreen.timeMillis();
            this.nextTime = GameScreen.timeMillis();
        }
        return true;
    }

    @Override
    public final void think() {
        // Dispatches on the unit type; each case runs once per update while the unit is still on
        // the map.
        Hero hero = (Hero)this.scene.getPlayer();
        switch (this.identifier) {
            case 9:
                // Touching the hero moves a type 9 unit into screen space, where drawUnit flies it
                // to the score corner.
                if (this.overlapsAt(hero, 1)) {
                    this.active = true;
                    this.enterScene();
                }
                break;
            case 12: {
                Sprite sprite = this;
                Hero h = (Hero)this.scene.getPlayer();
                // A type 12 effect acts according to its cell. Cells 2 to 4 just finish their
                // animation. Cells 5, 9 and 10 also track the hero. Cell 8 stays until the hero
                // stops attracting.
                switch (sprite.cellIndex) {
                    case 2: //fallthrough
                    case 3: //fallthrough
                    case 4:
                        if (sprite.isAnimDone()) {
                            sprite.release();
                        }
                        break;
                    case 5:
                        sprite.posX = h.posX;
                        sprite.posY = h.posY;
                        if (sprite.isAnimDone()) {
                            sprite.release();
                        }
                        break;
                    case 8:
                        sprite.posX = h.posX;
                        sprite.posY = h.posY;
                        if (!h.attracting) {
                            sprite.release();
                        }
                        break;
                    case 9: //fallthrough
                    case 10:
                        if (sprite.isAnimDone()) {
                            sprite.release();
                        } else {
                            // Adds the hero's step so the effect sits where the hero will be after
                            // moving.
                            sprite.posX = h.posX + h.stepX;
                            sprite.posY = h.posY + h.stepY;
                        }
                        break;
                }
                break;
            }
            case 13:
                // On contact it powers up the hero with this unit's cell, but only while the hero
                // is alive. It then becomes focusUnit in screen space.
                if (this.overlapsAt(hero, 1)) {
                    this.canCollideWith(hero);
                    this.enterScene();
                    if (Hero.isAlive()) {
                        hero.activatePower(this.cellIndex);
                        hero.startEmitting();
                    }
                    this.active = true;
                }
                break;
            case 18:
                if (this.isAnimDone()) {
                    if (this.cellIndex == 0) {
                        // Respawns the hero only when this unit is locked, lives remain at or
                        // above 0 and health is spent. On non-level-four stages the spot is 30
                        // pixels (30720 >> 10) left of units[1].
                        if (this.locked && Hero.lives >= 0 && Hero.health <= 0) {
                            hero.resetLevel();
                            if (GameScreen.isLevelFour()) {
                                hero.respawnAt(0, 0);
                            } else {
                                hero.respawnAt(BattleScene.units[1].posX - 30720, BattleScene.units[1].posY);
                            }
                        }
                        this.release();
                    } else {
                        this.release();
                    }
                }
                break;
            case 20: {
                // Bounds are tile indices scaled to fixed point, for example maxY 6 with rows of
                // 16 pixels gives 96 << 10. Equal X bounds mean a vertical track. Modes 1000 and
                // 300 move down to maxY and then switch to 2000, which moves back up to minY and
                // switches to 300.
                if (this.minX * dungeon.tileColumnWidth << 10 == this.maxX * dungeon.tileColumnWidth << 10) {
                    if (this.moveMode == 1000 || this.moveMode == 300) {
                        if (this.posY < this.maxY * dungeon.tileRowHeight << 10) {
                            this.velY = GameScreen.PARAM_35;
                            this.setFrame(0);
                        } else {
                            this.velY = 0;
                            this.setFrame(0);
                            this.moveMode = 2000;
                        }
                    } else if (this.moveMode == 2000) {
                        if (this.posY > this.minY * dungeon.tileRowHeight << 10) {
                            this.velY = -GameScreen.PARAM_35;
                            this.setFrame(0);
                        } else {
                            this.velY = 0;
                            this.setFrame(0);
                            this.moveMode = 300;
                        }
                    }
                } else if (this.minY * dungeon.tileRowHeight << 10 == this.maxY * dungeon.tileRowHeight << 10) {
                    if (this.moveMode == 1000) {
                        if (this.posX < this.maxX * dungeon.tileColumnWidth << 10) {
                            this.velX = GameScreen.PARAM_35;
                            this.setFrame(1);
                        } else {
                            this.velX = 0;
                            this.setFrame(1);
                            this.moveMode = 100;
                        }
                    } else if (this.moveMode == 100) {
                        if (this.posX > this.minX * dungeon.tileColumnWidth << 10) {
                            this.velX = -GameScreen.PARAM_35;
                            this.setFrame(1);
                        } else {
                            this.velX = 0;
                            this.setFrame(1);
                            this.moveMode = 1000;
                        }
                    }
                }
                break;
            }
            case 21: {
                // With both timers set together and PARAM_33 at 3000, frame 1 starts after 2 s and
                // frame 2 after 3 s. Frame 2 checks collisions only on its first two ticks, then
                // the unit is released when the animation ends.
                if (GameScreen.timeMillis() - this.nextTime > (long)(GameScreen.PARAM_33 - 1000) && this.cellIndex == 0) {
                    this.setFrame(1);
                }
                if (GameScreen.timeMillis() - this.lastTime > (long)GameScreen.PARAM_33 && this.cellIndex == 1) {
                    this.setFrame(2);
                }
                if (this.cellIndex == 2) {
                    if (this.isAnimDone()) {
                        this.release();
                        break;
                    }
                    if (this.tick < 2) {
                        this.checkCollisions();
                    }
                }
                break;
            }
            case 27: {
                // The box reaches 100 pixels (102400 >> 10) each way. Any movable unit inside it
                // sets the hero's showingTarget, and nothing here clears the flag.
                int left = this.posX - 102400;
                int right = this.posX + 102400;
                int top = this.posY - 102400;
                int bottom = this.posY + 102400;
                for (int i = 0; i < BattleScene.units.length; ++i) {
                    if (BattleScene.units[i] == null || !Sprite.isMovable(BattleScene.units[i])) continue;
                    int unitX = BattleScene.units[i].posX;
                    int unitY = BattleScene.units[i].posY;
                    if (unitX < left || unitX > right || unitY < top || unitY > bottom) continue;
                    Hero h = (Hero)this.scene.getPlayer();
                    h.showingTarget = true;
                }
                break;
            }
            case 28: {
                // Pinned 120 and 80 pixels (122880 and 81920 >> 10) from the camera origin until
                // its animation ends.
                this.posX = GameCanvas.cameraX + 122880;
                this.posY = GameCanvas.cameraY + 81920;
                if (this.isAnimDone()) {
                    this.release();
                    break;
                }
                break;
            }
            case 29: {
                // Rides on the hero at its right border offset when mirrored, or at its left one
                // otherwise, and copies the hero's fade.
                if (this.horizontalMirror) {
                    this.posX = hero.posX + (hero.borderY << 10);
                } else {
                    this.posX = hero.posX + (hero.borderX << 10);
                }
                this.posY = hero.posY;
                this.fadeFrames = hero.fadeFrames;
                break;
            }
            case 32: {
                Sprite sprite = this;
                int screenX;
                // Released once more than 20 pixels left of the camera; its own slot of slotTable
                // is then marked free for drawSlots.
                if ((screenX = sprite.posX - GameCanvas.cameraX >> 10) < -20) {
                    sprite.release();
                    slotTable[this.slotIndex][0] = -1;
                }
                break;
            }
            case 36: {
                // With durationSec 9, the fade starts once (9 << 1) / 3 = 6 seconds have passed,
                // and the unit is released at 9 seconds. Both times count from startTime.
                this.pushNearby();
                if (this.fadeFrames > 0) {
                    if ((GameScreen.timeMillis() - this.startTime) / 1000L >= (long)this.durationSec) {
                        this.fadeFrames = 0;
                        this.release();
                    }
                } else {
                    if ((GameScreen.timeMillis() - this.startTime) / 1000L >= (long)((this.durationSec << 1) / 3)) {
                        this.fadeFrames = 1000;
                    }
                }
                break;
            }
        }
    }

    // The base (27) and type 36 have contact handlers.
    protected final boolean canCollideWith(Sprite unit) {
        return this.identifier == 27 || this.identifier == 36;
    }

    @Override
    protected final boolean onContact(Sprite unit) {
        // For the base, contact with type 8 or type 11 counts as handled. Only the first type 11
        // hit while ammo is above zero spends it, plays the particle, switches to frame 1 and
        // clears the stage.
        if (this.identifier == 27) {
            switch (unit.identifier) {
                case 8: {
                    return true;
                }
                case 11:
                    if (ammo > 0) {
                        ammo = 0;
                        this.spawnParticle(0, this.posX, this.posY, false);
                        this.setFrame(1);
                        BattleScene.clearStage();
                    }
                    return true;
                default:
                    return false;
            }
        }
        if (this.identifier == 36) {
            return true;
        }
        return false;
    }

    /** Adds the velocity to entries 2 and 3 and stores it in entries 4 and 5. */
    public final void addOffsets(int[] arr) {
        arr[2] = arr[2] + this.velX;
        arr[3] = arr[3] + this.velY;
        arr[4] = this.velX;
        arr[5] = this.velY;
    }

    @Override
    protected final boolean acceptsTile(int tileId) {
        // Units accept tiles 1, 2, 4, 5, 6 and 10 and refuse every other ID.
        if (tileId != 1 && tileId != 2 && tileId != 6 && tileId != 5 && tileId != 4 && tileId != 10) {
            return false;
        }
        return true;
    }

    /**
     * Works in screen pixels. Target 0 is (221,3) and any other is (16,268). The longer axis moves
     * 15 pixels per frame, and the other axis gets a proportional share. From (100,100) to
     * (16,268), velY is 15 and velX is 84*15/168 = 7, negated to -7. Within 15 pixels on the
     * longer axis, the unit snaps to the target and stops.
     */
    private boolean moveToward(int targetType) {
        int destX = targetType == 0 ? 221 : 16;
        int destY = targetType == 0 ? 3 : 268;
        int distX = Math.abs(destX - this.posX);
        int distY = Math.abs(destY - this.posY);
        boolean reached = false;
        // Ties go to the vertical branch. Each division runs only when its divisor is at least 15,
        // so it cannot divide by zero.
        if (distX > distY) {
            if (distX < 15) {
                reached = true;
            } else {
                this.velX = destX > this.posX ? 15 : -15;
                this.velY = distY * 15 / distX;
                if (destY < this.posY) {
                    this.velY = -this.velY;
                }
            }
        } else if (distY < 15) {
            reached = true;
        } else {
            this.velY = destY > this.posY ? 15 : -15;
            this.velX = distX * 15 / distY;
            if (destX < this.posX) {
                this.velX = -this.velX;
            }
        }
        if (reached) {
            this.posX = destX;
            this.posY = destY;
            this.velX = 0;
            this.velY = 0;
        }
        return reached;
    }

    /** Spawns a type 13 unit at the lower right of the view and moves it into screen space. */
    public static void spawnUnit(int point) {
        // 226304 and 274432 are 221 and 268 pixels past the camera, so after enterScene the unit
        // starts at screen (221,268). Clearing engaged makes drawUnit fly it to (16,268).
        Unit unit;
        if ((unit = (Unit)BattleScene.instance.spawnUnit(13, -1)) != null) {
            unit.respawn(point, 226304 + GameCanvas.cameraX, 274432 + GameCanvas.cameraY);
            unit.active = true;
            unit.engaged = false;
            unit.enterScene();
        }
    }

    /**
     * Units that leave during the loop are only queued, and are removed after it so the indices
     * stay valid. focusUnit is drawn last, on top of the rest.
     */
    public static void drawAll(Graphics g) {
        int count = activeList.size();
        removeCount = 0;
        for (int i = 0; i < count; ++i) {
            Unit unit;
            unit = (Unit)activeList.elementAt(i);
            unit.drawUnit(g);
        }
        for (int i = 0; i < removeCount; ++i) {
            activeList.removeElement(removeList[i]);
        }
        if (focusUnit != null) {
            focusUnit.drawUnit(g);
        }
    }

    /**
     * For type 13, arriving at (16,268) sets engaged, a timer of 30 and the hero's label. If the
     * label is cleared, the unit leaves on its next draw; otherwise it leaves on the 32nd draw
     * after arrival.
     */
    private void drawUnit(Graphics g) {
        Hero h;
        switch (this.identifier) {
            case 13: {
                h = (Hero)this.scene.getPlayer();
                if (this.engaged) {
                    if (!h.showingLabel) {
                        this.timer = -1;
                    }
                    if (this.timer-- < 0) {
                        this.leaveScene();
                    }
                } else if (this.active && this.moveToward(1)) {
                    this.engaged = true;
                    this.timer = 30;
                    h.showingLabel = true;
                }
                break;
            }
            case 9: {
                h = (Hero)this.scene.getPlayer();
                // Type 9 flies from cell 0 or 2 to (221,3) and then switches to cell 1 or 3. When
                // that animation ends, it scores 10 or 50 and leaves.
                if (this.cellIndex == 1 || this.cellIndex == 3) {
                    if (this.isAnimDone()) {
                        if (this.cellIndex == 1) {
                            h.addScore(10);
                        } else if (this.cellIndex == 3) {
                            h.addScore(50);
                        }
                        this.leaveScene();
                    }
                    break;
                }
                if (this.cellIndex != 0 && this.cellIndex != 2 || !this.moveToward(0)) break;
                if (this.cellIndex == 0) {
                    this.setFrame(1);
                    break;
                }
                if (this.cellIndex != 2) break;
                this.setFrame(3);
            }
        }
        Graphics gfx = g;
        Sprite sprite = this;
        // Draws at the current screen position first, then moves by the velocity in pixels, as
        // enterScene turned the coordinates into plain pixels.
        this.animSet.draw(gfx, sprite.posX, sprite.posY, sprite.orientation, sprite.tick, sprite.variant);
        sprite.posX = sprite.posX + sprite.velX;
        sprite.posY = sprite.posY + sprite.velY;
        this.advanceFrame();
    }

    /** Converts the position to screen pixels and takes the unit off the map. */
    private void enterScene() {
        // World fixed-point minus camera, shifted by 10, gives screen pixels. Motion is zeroed so
        // that only moveToward drives the unit afterwards.
        super.posX = super.posX - GameCanvas.cameraX >> 10;
        super.posY = super.posY - GameCanvas.cameraY >> 10;
        super.accelY = 0;
        super.accelX = 0;
        super.velY = 0;
        super.velX = 0;
        BattleScene.units[super.soul] = null;
        if (super.identifier == 13) {
            focusUnit = this;
        } else {
            activeList.addElement(this);
        }
    }

    private void leaveScene() {
        // A type 13 unit is dropped at once and takes the hero's label with it. Others are only
        // queued, so this must run inside drawAll, which resets removeCount before drawing.
        this.attachedToWorld = false;
        if (this.identifier == 13) {
            Hero h = (Hero)this.scene.getPlayer();
            h.showingLabel = false;
            focusUnit = null;
        } else {
            removeList[removeCount++] = this;
        }
    }

    public static void clearAll() {
        // Empties both the screen-space list and the pending removals; focusUnit is left
        // unchanged.
        removeCount = 0;
        activeList.removeAllElements();
    }

    public static void initSlots(int stage) {
        // Stage 1 needs the particle background before drawSlots renders it; other stages reset
        // every slot to free and never-spawned (-1,-1).
        if (stage == 1) {
            background = new ParticleSystem(240, 272);
        } else {
            for (int i = 0; i < slotTable.length; ++i) {
                slotTable[i][0] = -1;
                slotTable[i][1] = -1;
            }
        }
    }

    public static void drawSlots(Graphics g, int stage) {
        switch (stage) {
            case 0: {
                break;
            }
            case 1: {
                background.render(g);
                break;
            }
            default: {
                int count = stage == 3 ? slotTable.length : 6;
                for (int n = 0; n < count; ++n) {
                    Sprite sprite;
                    // A slot is skipped while its unit is alive (column 0 at or above 0) or when
                    // no unit could be spawned.
                    if (slotTable[n][0] >= 0 || (sprite = (Unit)BattleScene.instance.spawnUnit(32, -1)) == null) continue;
                    int rangeX;
                    // the first spawn of a slot may start further to the right
                    if (slotTable[n][1] < 0) {
                        rangeX = 520;
                        // Raises the never-spawned marker to 0, so only the first spawn of a slot
                        // after initSlots uses the wide range.
                        ++slotTable[n][1];
                    } else {
                        rangeX = 320;
                    }
                    int speedX = 0;
                    int speedY = 0;
                    int frame = 0;
                    // Positions are pixel offsets from the camera. The first spawn is at 260 plus
                    // randomInt(260), later ones at 260 plus randomInt(60), and y is 10 plus
                    // randomInt(262).
                    int x = 260 + GameUtil.randomInt(rangeX - 260);
                    int y = 10 + GameUtil.randomInt(262);
                    // Stage 2 picks a random frame and drifts 3 pixels left per frame. Stage 3
                    // uses frame 3 and drifts 5 left and 1 down. Other stages leave the unit still
                    // on frame 0.
                    switch (stage) {
                        case 2: {
                            frame = GameUtil.randomInt(3);
                            speedX = -3;
                            speedY = 0;
                            break;
                        }
                        case 3: {
                            frame = 3;
                            speedX = -5;
                            speedY = 1;
                            break;
                        }
                    }
                    sprite.setFrame(frame);
                    sprite.posX = GameCanvas.cameraX + (x << 10);
                    sprite.posY = GameCanvas.cameraY + (y << 10);
                    // Speeds are given in pixels and shifted into fixed point like the positions.
                    sprite.velX = speedX << 10;
                    sprite.velY = speedY << 10;
                    sprite.accelY = 0;
                    sprite.accelX = 0;
                    ((Unit)sprite).slotIndex = n;
                    // Marks the slot busy until think releases the unit past the left edge.
                    slotTable[n][0] = 1;
                }
                break;
            }
        }
    }
}
