/*
 * Runs the player's hero: its progress, movement, combat, power-ups and on-screen HUD. Progress
 * (level, lives, score, health, speed and three upgrade levels) lives in static fields that
 * saveProgress and loadProgress copy to and from GameUtil save bytes. Each frame, update() moves
 * the hero through portals, hazard tiles and camera bounds, and think() expires timed effects,
 * fires on attack frames, handles death and respawn, and reads the direction keys. paint() draws
 * the HUD and a minimap from a static off-screen image. createBuffer() must run before load(),
 * fillTile() or drawTarget(), because they all draw into that image.
 */
package com.obvilio.game;

import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.SpriteSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player-controlled sprite; the static fields are shared game state and outlive any single Hero
 * instance.
 */
public final class Hero extends Sprite {
    /**
     * Radius of the red circle drawn around units[1] on the minimap while showingTarget is set;
     * paint shrinks it by 2 per call, from 24 to 0 over 12 paints, then resets it.
     */
    private int pulseRadius;
    /**
     * Selects the vertical frame set and vertical shot axis when true; the up/down keys set it,
     * left/right clear it.
     */
    private boolean vertical;
    /**
     * Counts update() calls while flashing; once it reaches 20 the flag is cleared, so a flash
     * lasts 21 updates.
     */
    private int flashTimer;
    /**
     * Set by contact with identifier 15; while set, further identifier-15 contacts are ignored.
     */
    private boolean flashing;
    /**
     * Set by startEmitting; think() then spawns a bullet on every fourth call until emitCounter
     * passes 12.
     */
    private boolean emitting;
    /**
     * Post-incremented in think(), so values 0, 4, 8 and 12 each spawn a bullet: four bullets
     * across 13 calls.
     */
    private int emitCounter;
    /**
     * While true, update() spawns one random particle inside the camera view each frame; reset2
     * clears it.
     */
    public boolean shooting;
    /**
     * Rage trail in progress; update() emits one trail sprite per frame while effectFrame runs
     * from 0 to 5.
     */
    private boolean showingEffect;
    /**
     * The six frame* fields are the current pose set (stand, walk, attack, each horizontal and
     * vertical); updateFrames picks them by upgrade tier, and the shield and rage items replace
     * them.
     */
    private int frameStand;
    private int frameStandVertical;
    private int frameWalk;
    private int frameWalkVertical;
    private int frameAttack;
    private int frameAttackVertical;
    private int effectFrame;
    /**
     * Copy of the pose set taken when shield or rage starts, restored in think() when that effect
     * expires.
     */
    private int savedFrameStand;
    private int savedFrameStandVertical;
    private int savedFrameWalk;
    private int savedFrameWalkVertical;
    private int savedFrameAttack;
    private int savedFrameAttackVertical;
    /**
     * Recomputed on every update() that is not in the isLevelFour branch; while true, grid
     * snapping and the tile-4 hazard check are skipped.
     */
    private boolean inPortal;
    public boolean showingTarget;
    /**
     * Position at the start of the last update(); paint passes it to drawTarget to repaint the
     * minimap cell the hero has left.
     */
    private int lastX;
    private int lastY;
    /**
     * Decremented on every think() and allowed to go negative; only "greater than zero" is tested.
     * fireSpread's path sets it to 10 to block the shield attack key.
     */
    private int cooldown;
    /**
     * Counts think() calls in the isLevelFour stage; the hero attacks automatically on every sixth
     * one.
     */
    private int idleCounter;
    /**
     * Index 0 selects the health row of dataTable, index 1 the weapon row, index 2 the speed row;
     * incrementUpgrade caps each at 4 and item 13 sets all three to 4.
     */
    public static int[] upgradeLevels = new int[3];
    /**
     * Kept at or below 99999 by addScore.
     */
    public static int score;
    /**
     * Capped at 9 by addLives; a negative value means no lives remain and triggers
     * BattleScene.clearStage.
     */
    public static int lives;
    public static int health;
    /**
     * Static, so it is shared by all heroes; set to 10 after a survived identifier-17 hit, which
     * blocks further identifier-17 damage until think() has counted it down.
     */
    private static int hitCooldown;
    public static int level;
    /**
     * Set to 1 by load, resetLevel and startEmitting, and read only through getPhase.
     */
    private static int phase;
    private static int moveSpeed;
    /**
     * Set to 4 by every movement key; while the hero stands on tile 3 with no key held, it is
     * counted down before the idle pose is set.
     */
    private int stuckCounter;
    /**
     * Minimap image: one pixel per tile-column-width by tile-row-height block of the dungeon,
     * allocated by createBuffer.
     */
    private static javax.microedition.lcdui.Image mapBuffer;
    private static javax.microedition.lcdui.Graphics bufferGraphics;
    private static int bufferWidth, bufferHeight;
    /**
     * One slot per item id 0 to 16: -1 means inactive, 1 means active, and effectStartTimes holds
     * the activation time in milliseconds.
     */
    private int[] effectStatus = new int[17];
    private long[] effectStartTimes = new long[17];
    private boolean shieldActive;
    private boolean rageActive;
    public boolean invincible;
    public boolean hasted;
    public boolean frozen;
    public boolean attracting;
    public boolean trapActive;
    /**
     * Set to 6 by addScore; paint decrements it on every call and draws the score in the alternate
     * style on even frames while it is positive.
     */
    private int coinFlash;
    private int livesFlash;
    private int energyFlash;
    public boolean showingLabel;
    public String label;

    /**
     * Caps the level at 4: with level 3, 3+1 < 5 passes and the level becomes 4; with level 4, 5 <
     * 5 fails and nothing changes.
     */
    private static void incrementUpgrade(int i)
    {
        if (upgradeLevels[i] + 1 < 5)
        {
            upgradeLevels[i]++;
        }
    }

    /**
     * Returns the current game phase.
     */
    public static int getPhase()
    {
        return phase;
    }

    /**
     * Restores player progress from the save slots into the static fields:
     * level, lives, score and the three upgrade levels. Also initializes
     * health and movement speed from the data table using the first and
     * third upgrade levels as indices.
     */
    public static void loadProgress()
    {
        // Uses the same slots saveProgress writes: 11 level, 5 lives, 6 score, 2 to 4 the
        // upgrades. The upgrade values must be valid column indices for dataTable, because they
        // are used as indices right below.
        level = GameUtil.getSaveByte(11);
        lives = GameUtil.getSaveByte(5);
        score = GameUtil.getSaveByte(6);
        upgradeLevels[0] = GameUtil.getSaveByte(2);
        upgradeLevels[1] = GameUtil.getSaveByte(3);
        upgradeLevels[2] = GameUtil.getSaveByte(4);
        // Health starts at the maximum for the health upgrade, the same cap activatePower item 7
        // heals up to.
        health = dataTable[0][upgradeLevels[0]];
        moveSpeed = dataTable[2][upgradeLevels[2]];
    }

    /**
     * Persists the player's current progress (upgrade levels, lives, 
     * score, and level) to the save array.
     */
    public static void saveProgress()
    {
        GameUtil.setSaveByte(2, upgradeLevels[0]);
        GameUtil.setSaveByte(3, upgradeLevels[1]);
        GameUtil.setSaveByte(4, upgradeLevels[2]);
        GameUtil.setSaveByte(5, lives);
        GameUtil.setSaveByte(6, score);
        GameUtil.setSaveByte(11, level);
    }

    /**
     * Initializes a brand-new level for the player.
     *
     * Sets the current level index, resetting save slots 0 and 10
     * to zero. Loads default upgrade levels for the level type,
     * resets score to 0, lives to 3, and computes the starting health
     * and movement speed from the data table. Persists all new-level
     * state immediately via saveProgress() and saveRecord().
     *
     * @param nx the new level index to start
     */
    public static void startLevel(int nx)
    {
        // Slots 0 and 10 are cleared here. Slot 10 is the one think() checks before showing the
        // shop hint, so a new level can show the hint again once score reaches 1000.
        level = nx;
        GameUtil.setSaveByte(0, 0);
        GameUtil.setSaveByte(10, 0);
        GameUtil.setSaveByte(11, nx);
        // The three defaults returned by lookupType for this level become the starting upgrade
        // levels.
        int[] align = lookupType(nx);
        upgradeLevels[0] = align[0];
        upgradeLevels[1] = align[1];
        upgradeLevels[2] = align[2];
        score = 0;
        lives = 3;
        health = dataTable[0][upgradeLevels[0]];
        moveSpeed = dataTable[2][upgradeLevels[2]];
        // Persists the new state right away, so a loadProgress after this call restores the fresh
        // level instead of the previous game.
        saveProgress();
        GameUtil.saveRecord();
    }

    /**
     * Resets the player state for a new life after death.
     *
     * Restores all three upgrade levels to their default values
     * for the current level type, recalculates health and movement
     * speed, returns to phase 1, stops shooting, resets auxiliary
     * fields via reset2(), and updates the animation frame indices.
     */
    public final void resetLevel()
    {
        // Lives and score are left untouched here. Only the upgrades go back to the level
        // defaults, and health is refilled from them.
        int[] align = lookupType(level);
        upgradeLevels[0] = align[0];
        upgradeLevels[1] = align[1];
        upgradeLevels[2] = align[2];
        health = dataTable[0][upgradeLevels[0]];
        moveSpeed = dataTable[2][upgradeLevels[2]];
        phase = 1;
        cooldown = 0;
        shooting = false;
        // reset2 drops every timed effect without restoring the saved pose set, so
        // updateFrames(false) must follow to rebuild the poses from the upgrade tier.
        reset2();
        updateFrames(false);
    }

    /**
     * Recalculates the movement speed from the data table,
     * transitions to phase 1, updates animation frames, and
     * enables the emitting flag.
     */
    public final void startEmitting()
    {
        // The speed is recomputed from the current speed upgrade, which may have changed through
        // items 13 or 16.
        moveSpeed = dataTable[2][upgradeLevels[2]];
        phase = 1;
        // Passing true keeps shield or rage poses when the current frame is one of them.
        updateFrames(true);
        emitting = true;
        // Restarting the counter at 0 makes the first think() call fire a bullet immediately.
        emitCounter = 0;
    }

    public Hero(int type, AnimationSet animData)
    {
        super(type, animData);
        // Same starting radius that paint restores once the circle has shrunk away.
        pulseRadius = 24;
        cooldown = 0;
        vertical = true;
    }

    /**
     * Resets the per-life state and redraws the whole minimap from the dungeon just loaded by
     * super.load. Requires createBuffer to have run, since bufferGraphics is used directly.
     */
    public final boolean load(byte[] align)
    {
        super.load(align);
        shooting = false;
        vertical = true;
        phase = 1;
        cooldown = 0;
        shooting = false;
        reset2();
        updateFrames(false);
        cooldown = 0;
        // The background uses the same colour tileColor returns for unlisted tiles, so unknown
        // tiles blend into the fill.
        bufferGraphics.setColor(1335);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

        // Buffer pixel (i, y) samples the tile at (i * tileColumnWidth, y * tileRowHeight). For
        // example, with a column width of 4, pixel 10 shows tile column 40.
        for (int y = 0; y < bufferHeight; y++)
        {
            for (int i = 0; i < bufferWidth; i++)
            {
                int color;
                if ((color = this.tileColor(i * this.dungeon.tileColumnWidth, y * this.dungeon.tileRowHeight)) != 0)
                {
                    bufferGraphics.setColor(color);
                    bufferGraphics.fillRect(i, y, 1, 1);
                }
            }
        }

        // Cleared last, after reset2 has already cleared it, so a load during a burst never
        // carries emission into the new stage.
        emitting = false;
        return true;
    }

    /**
     * Updates the animation frame indices for standing, walking, and attack
     * states based on the total upgrade level sum and the preserve flag.
     */
    private void updateFrames(boolean preserve)
    {
        // With preserve set, the shield poses (cells 6 to 11) and rage poses (cells 18 to 23) are
        // kept, so an unrelated effect expiring does not strip an active shield or rage look.
        if (preserve)
        {
            if (cellIndex >= 6 && cellIndex <= 11)
            {
                return;
            }
            if (cellIndex >= 18 && cellIndex <= 23)
            {
                return;
            }
        }

        int total;
        // The tier comes from the sum of the three levels plus 3. For example, levels 1, 2, 2 give
        // 8 and poses 0 to 5; levels 2, 2, 3 give 10 and poses 25 to 30; levels 3, 3, 4 give 13
        // and poses 31 to 36. With each level at most 4, the last tier needs all three at 4 (total
        // 15).
        if ((total = upgradeLevels[0] + upgradeLevels[1] + upgradeLevels[2] + 3) < 9)
        {
            frameStand = 0;
            frameStandVertical = 1;
            frameWalk = 2;
            frameWalkVertical = 3;
            frameAttack = 4;
            frameAttackVertical = 5;
        }
        else if (total < 12)
        {
            frameStand = 25;
            frameStandVertical = 26;
            frameWalk = 27;
            frameWalkVertical = 28;
            frameAttack = 29;
            frameAttackVertical = 30;
        }
        else if (total < 15)
        {
            frameStand = 31;
            frameStandVertical = 32;
            frameWalk = 33;
            frameWalkVertical = 34;
            frameAttack = 35;
            frameAttackVertical = 36;
        }
        else
        {
            frameStand = 12;
            frameStandVertical = 13;
            frameWalk = 14;
            frameWalkVertical = 15;
            frameAttack = 16;
            frameAttackVertical = 17;
        }

        // Only the standing pose is set, and the current flag bits in handleCommand are kept.
        if (vertical)
        {
            setFrame(frameStandVertical | handleCommand);
        }
        else
        {
            setFrame(frameStand | handleCommand);
        }
    }

    /**
     * Advances the hero's position and animation each frame.
     * Outside the final stage it handles stepping, portals and tile type 4;
     * in the final stage it keeps the hero inside the camera view.
     * Also drives the rage effect trail and the random particles while shooting.
     */
    public final void update()
    {
        // Recorded before any movement, so paint can erase the minimap cell for this frame's
        // starting position.
        lastX = posX;
        lastY = posY;
        advanceFrame();
        stepX = velX;
        stepY = velY;
        velX = velX;
        velY = velY;
        // The hero walks the dungeon grid only outside the isLevelFour stage; in that stage it is
        // held inside the scrolling camera view instead.
        if (!GameScreen.isLevelFour())
        {
            if (tryStepRight())
            {
                onInit();
            }
            else if (tryStepLeft())
            {
                onStart();
            }

            if (tryFallDown())
            {
                onStop();
            }
            else if (tryRise())
            {
                onTouch();
            }

            // getActiveUnits writes the number of valid entries into reference[0]; only that many
            // slots of the returned array are scanned.
            int[] reference = new int[1];
            Sprite[] sprite = BattleScene.getActiveUnits(reference);

            boolean specialBoolean = false;
            for (int i = 0; i < reference[0]; i++)
            {
                Sprite gfx;
                // A sprite with identifier 20 counts as a portal when the hero's position lies
                // inside its border box. The border offsets are in the unshifted unit, hence the
                // << 10 to match posX and posY.
                if ((gfx = sprite[i]) != null && gfx.identifier == 20
                        && this.posX >= gfx.posX + (gfx.borderX<< 10) && this.posX <= gfx.posX + (gfx.borderY << 10)
                        && this.posY >= gfx.posY + (gfx.borderZ<< 10) && this.posY <= gfx.posY + (gfx.borderW<< 10))
                {
                    Sprite portal = gfx;
                    // Position, step and velocity are packed for addOffsets; only the first four
                    // entries are read back, so the hero's velocity survives the portal.
                    int[] motion = new int[]
                    {
                        this.posX, this.posY, this.stepX, this.stepY, this.velX, this.velY, 0, 0
                    };
                    this.inPortal = true;
                    Unit portalUnit = (Unit) portal;
                    portalUnit.addOffsets(motion);
                    this.posX = motion[0];
                    this.posY = motion[1];
                    this.stepX = motion[2];
                    this.stepY = motion[3];
                    specialBoolean = true;
                    // Only the first matching portal is applied in a frame.
                    break;
                }
            }
            inPortal = specialBoolean;

            // Cell 24 is the death pose; skipping it stops the hazard from restarting that
            // animation every frame.
            if (!inPortal && cellIndex != 24)
            {
                // Tile coordinates come from the shifted position, the same >> 10 the minimap and
                // trap code use.
                int tiletype = dungeon.getTile(posX >> 10, posY >> 10);
                if (tiletype == 4)
                {
                    // Standing on tile 4 halts the hero and starts frame 24; think() takes a life
                    // once that animation ends.
                    velX = 0;
                    velY = 0;
                    setFrame(24 | handleCommand);
                    fadeFrames = 16;
                }
            }
        }
        else
        {
            // Each sprite edge is clamped to the camera rectangle. When the sprite is wider than
            // the view, the left or top check wins because of the else-if.
            int viewLeft = com.obvilio.engine.GameCanvas.cameraX;
            int viewRight = com.obvilio.engine.GameCanvas.cameraX + cluster.viewWidth;
            int viewTop = com.obvilio.engine.GameCanvas.cameraY;
            int viewBottom = com.obvilio.engine.GameCanvas.cameraY + cluster.viewHeight;
            int spriteLeft = posX + (borderX << 10);
            int spriteRight = posX + (borderY << 10);
            int spriteTop = posY + (borderZ << 10);
            int spriteBottom = posY + (borderW << 10);
            if (spriteLeft < viewLeft)
            {
                posX = viewLeft - (borderX << 10);
            }
            else if (spriteRight > viewRight)
            {
                posX = viewRight - (borderY << 10);
            }

            if (spriteTop < viewTop)
            {
                posY = viewTop - (borderZ << 10);
            }
            else if (spriteBottom > viewBottom)
            {
                posY = viewBottom - (borderW << 10);
            }
        }

        // Portal offsets and camera clamping are applied before stepX and stepY are added, so this
        // frame's step moves from the adjusted position.
        pushNearby();
        posX += stepX;
        posY += stepY;
        if (flashing)
        {
            if (flashTimer >= 20)
            {
                flashing = false;
            }
            else
            {
                ++flashTimer;
            }
        }

        // Draws a line of six trail sprites spaced 12288 apart in the facing direction, one per
        // frame. For example, with effectFrame 2 and facing right, the sprite lands 12288 + 24576
        // = 36864 ahead.
        if (rageActive && showingEffect)
        {
            if (!vertical)
            {
                if (this.horizontalMirror)
                {
                    PlayerSprite.obtain(8, 6, this.posX - 12288 - 12288 * this.effectFrame, this.posY, 0, 0, false);
                }
                else
                {
                    PlayerSprite.obtain(8, 6, this.posX + 12288 + 12288 * this.effectFrame, this.posY, 0, 0, false);
                }
            }
            else if (this.horizontalMirror)
            {
                PlayerSprite.obtain(8, 6, this.posX, this.posY + 12288 + 12288 * this.effectFrame, 0, 0, false);
            }
            else
            {
                PlayerSprite.obtain(8, 6, this.posX, this.posY - 12288 - 12288 * this.effectFrame, 0, 0, false);
            }

            effectFrame++;
            if (effectFrame > 5)
            {
                showingEffect = false;
            }
        }

        if (shooting)
        {
            Sprite im = this;

            // The particle position is picked on a 10-by-10 grid of the view. For example,
            // initialx 3 on a 240-wide view gives cameraX + 72.
            int initialx = GameUtil.randomInt(10);
            int initialy = GameUtil.randomInt(10);
            int choice = GameUtil.randomInt(2);
            int x = com.obvilio.engine.GameCanvas.cameraX + im.cluster.viewWidth * initialx / 10;
            int y = com.obvilio.engine.GameCanvas.cameraY + im.cluster.viewHeight * initialy / 10;
            if (choice == 0)
            {
                im.spawnParticle(1, x, y, false);
            }
            else if (choice == 1)
            {
                im.spawnParticle(0, x, y, false);
            }
        }
    }

    /**
     * Per-frame logic: expires timed effects, fires weapons at the right
     * animation frame, handles death and respawn, reads the direction input
     * and emits the projectile bursts.
     */
    public final void think()
    {
        Object aim = null;
        // While GameScreen.checkBuildB() is true, think does nothing at all, not even counting
        // down the cooldowns.
        if (GameScreen.checkBuildB())
        {
            return;
        }
        --cooldown;
        --hitCooldown;
        // With health above zero but lives below zero, think simply returns every frame and waits
        // for the stage to be cleared elsewhere.
        if (lives < 0 || health <= 0)
        {
            if (health <= 0)
            {
                if (lives < 0)
                {
                    BattleScene.clearStage();
                    return;
                }

                resetLevel();
                // Respawn points are always 30720 to the left of units[1], the same spot used by
                // takeDamage, item 11 and the death animation.
                respawnAt(BattleScene.units[1].posX - 30720, BattleScene.units[1].posY);
            }

            return;
        }


        // Elapsed time is floored to whole seconds before being compared. For example, with a
        // duration of 10 an effect started 9999 ms ago survives and expires once 10000 ms have
        // passed.
        for (int i = 0; i < 17; ++i)
        {
            if (this.effectStatus[i] >= 0)
            {
                long startT = this.effectStartTimes[i];
                int index = i;
                Object itsuka = null;
                long touka = 0L;
                Object hakka = null;
                int expired;
                if ((expired = (GameScreen.timeMillis() - startT) / 1000L >= GameScreen.itemDurations[index] ? 1 : 0) != 0)
                {
                    this.effectStatus[index] = -1;
                    switch (index)
                    {
                        // Shield and rage expiry restore the pose set saved at activation and drop
                        // back to the idle pose.
                        case 0:
                            this.shieldActive = false;
                            this.frameStand = this.savedFrameStand;
                            this.frameStandVertical = this.savedFrameStandVertical;
                            this.frameWalk = this.savedFrameWalk;
                            this.frameWalkVertical = this.savedFrameWalkVertical;
                            this.frameAttack = this.savedFrameAttack;
                            this.frameAttackVertical = this.savedFrameAttackVertical;
                            this.setIdleFrame(this.handleCommand);
                            break;
                        case 1:
                            this.rageActive = false;
                            this.frameStand = this.savedFrameStand;
                            this.frameStandVertical = this.savedFrameStandVertical;
                            this.frameWalk = this.savedFrameWalk;
                            this.frameWalkVertical = this.savedFrameWalkVertical;
                            this.frameAttack = this.savedFrameAttack;
                            this.frameAttackVertical = this.savedFrameAttackVertical;
                            this.setIdleFrame(this.handleCommand);
                            break;
                        case 2:
                            this.invincible = false;
                            break;
                        case 3:
                            this.hasted = false;
                            break;
                        case 4:
                            this.frozen = false;
                            break;
                        case 5:
                            this.attracting = false;
                            break;
                        // Restores the twelve cells around units[1] that item 9 set to 10: the
                        // same offsets and third arguments, with value 9.
                        case 9:
                            this.trapActive = false;
                            int tileX = BattleScene.units[1].posX >> 10;
                            int tileY = BattleScene.units[1].posY >> 10;
                            this.dungeon.setTile(tileX - 18, tileY - 18, 0, 9);
                            this.dungeon.setTile(tileX - 6, tileY - 18, 1, 9);
                            this.dungeon.setTile(tileX + 6, tileY - 18, 1, 9);
                            this.dungeon.setTile(tileX + 18, tileY - 18, 2, 9);
                            this.dungeon.setTile(tileX - 18, tileY - 6, 6, 9);
                            this.dungeon.setTile(tileX - 18, tileY + 6, 6, 9);
                            this.dungeon.setTile(tileX + 18, tileY - 6, 7, 9);
                            this.dungeon.setTile(tileX + 18, tileY + 6, 7, 9);
                            this.dungeon.setTile(tileX - 18, tileY + 18, 3, 9);
                            this.dungeon.setTile(tileX - 6, tileY + 18, 4, 9);
                            this.dungeon.setTile(tileX + 6, tileY + 18, 4, 9);
                            this.dungeon.setTile(tileX + 18, tileY + 18, 5, 9);
                            break;
                        default:
                            break;
                    }

                    // Called after every expiry; preserve keeps any still-active shield or rage
                    // poses.
                    this.updateFrames(true);
                }
            }
        }

        // Cells 4, 5, 16, 17, 29, 30, 35 and 36 are the attack poses of the four upgrade tiers.
        switch (cellIndex)
        {
            case 4:
            case 5:
            case 16:
            case 17:
            case 29:
            case 30:
            case 35:
            case 36:
            {
                // One shot fires on tick 2 of the animation, and a second when the animation ends
                // if the weapon cost row gives at least 1 (a table value of 100 or more).
                int cost = getWeaponCost();
                if (isAnimDone())
                {
                    if (cost > 0)
                    {
                        fireWeapon();
                    }

                    setIdleFrame(handleCommand);
                    break;
                }

                if (tick > 1 && tick < 3)
                {
                    fireWeapon();
                }
                break;
            }
            // Shield attack poses fire in all four directions and set cooldown to 10, which blocks
            // the attack key until it runs out.
            case 10:
            case 11:
                if (isAnimDone())
                {
                    if (getWeaponCost() > 0)
                    {
                        fireSpread();
                    }

                    setIdleFrame(handleCommand);
                    break;
                }

                if (tick > 1 && tick < 3)
                {
                    fireSpread();
                    cooldown = 10;
                }
                break;
            // The death pose started by a tile-4 hazard: once it finishes and the scene is not
            // paused, one life is taken.
            case 24:
                if (!scene.paused && isAnimDone())
                {
                    addLives(-1);
                    if (lives < 0)
                    {
                        BattleScene.clearStage();
                        break;
                    }

                    resetLevel();
                    respawnAt(BattleScene.units[1].posX - 30720, BattleScene.units[1].posY);
                }
                break;
            default:
                break;
        }

        boolean finalStage = GameScreen.isLevelFour();
        // In the isLevelFour stage the hero attacks automatically on every sixth think while
        // fadeFrames is not positive.
        if (finalStage && fadeFrames <= 0)
        {
            if (++idleCounter > 5)
            {
                idleCounter = 0;
                attack();
            }
        }

        // Input is ignored during tier-0 attacks (4, 5), shield attacks (10, 11) and the death
        // pose (24); attack poses of the other tiers still accept input.
        if (cellIndex != 4 && cellIndex != 5 && cellIndex != 10 && cellIndex != 11 && cellIndex != 24)
        {
            int direction = cluster.getKeyState();
            if (finalStage)
            {
                // Key codes 1, 2, 4 and 8 move left, right, up and down at 4096 per frame, with
                // the camera's scrollDy added so the hero keeps pace with the scrolling view.
                if (!scene.dialogShown)
                {
                    switch (direction)
                    {
                        case 1:
                            velX = -4096;
                            velY = cluster.scrollDy;
                            break;
                        case 2:
                            velX = 4096;
                            velY = cluster.scrollDy;
                            break;
                        case 4:
                            velX = 0;
                            velY = -4096 + cluster.scrollDy;
                            break;
                        case 8:
                            velX = 0;
                            velY = 4096 + cluster.scrollDy;
                            break;
                        default:
                            velX = 0;
                            velY = cluster.scrollDy;
                            break;
                    }
                }
            }
            else
            {
                switch (direction)
                {
                    case 1:
                        vertical = false;
                        velY = 0;
                        accelY = 0;
                        accelX = 0;
                        if (!inPortal)
                        {
                            snapToGrid(false);
                        }

                        // The frame and velocity are only set when the walk pose or its top-bit
                        // flag changes, so holding the key does not restart the animation; the
                        // velocity set earlier persists.
                        if (cellIndex != frameWalk || handleCommand != Integer.MIN_VALUE)
                        {
                            setFrame(frameWalk | Integer.MIN_VALUE);
                            velX = -moveSpeed;
                        }

                        // Every movement key resets stuckCounter, restarting the countdown used
                        // when standing on tile 3.
                        stuckCounter = 4;
                        break;
                    case 2:
                        vertical = false;
                        velY = 0;
                        accelY = 0;
                        accelX = 0;
                        if (!inPortal)
                        {
                            snapToGrid(false);
                        }

                        if (cellIndex != frameWalk || handleCommand != 0)
                        {
                            setFrame(frameWalk);
                            velX = moveSpeed;
                        }

                        stuckCounter = 4;
                        break;
                    case 4:
                        vertical = true;
                        velX = 0;
                        accelY = 0;
                        accelX = 0;
                        if (!inPortal)
                        {
                            snapToGrid(true);
                        }

                        if (cellIndex != frameWalkVertical || handleCommand != 0)
                        {
                            setFrame(frameWalkVertical);
                            velY = -moveSpeed;
                        }

                        stuckCounter = 4;
                        break;
                    case 8:
                        vertical = true;
                        velX = 0;
                        accelY = 0;
                        accelX = 0;
                        if (!inPortal)
                        {
                            snapToGrid(true);
                        }

                        if (cellIndex != frameWalkVertical || handleCommand != 1073741824)
                        {
                            setFrame(frameWalkVertical | 1073741824);
                            velY = moveSpeed;
                        }

                        stuckCounter = 4;
                        break;
                    case 16:
                        // While the shield frames are active, the attack key is ignored during the cooldown
                        if (!(frameAttack == 10 && frameAttackVertical == 11 && cooldown > 0))
                        {
                            attack();
                        }
                        break;
                    default:
                    {
                        int tileX = posX >> 10;
                        int tileY = posY >> 10;
                        int tile;
                        // On tile 3 the pose goes idle only once stuckCounter has been checked
                        // below zero. Starting at 4, the idle pose is set on the sixth idle think.
                        if ((tile = dungeon.getTile(tileX, tileY)) == 3)
                        {
                            if (stuckCounter-- < 0)
                            {
                                setIdleFrame(handleCommand);
                            }

                            break;
                        }

                        // Walk poses and the rage attack poses 22 and 23 return to idle when their
                        // animation finishes and no key is held.
                        if ((cellIndex == frameWalk || cellIndex == frameWalkVertical || cellIndex == 22 || cellIndex == 23) && isAnimDone())
                        {
                            setIdleFrame(handleCommand);
                        }
                        break;
                    }
                }
            }
        }

        // Called on each think while both conditions hold.
        if (score >= 1000 && GameUtil.getSaveByte(10) == 0)
        {
            BattleScene.showShopHint();
        }

        if (this.emitting)
        {
            // Bullet 10 is used in vertical poses and 9 in horizontal ones. Mirrored poses add the
            // handleCommand flags, and the bullet starts one step ahead of the hero.
            if (this.emitCounter++ % 4 == 0)
            {
                if (this.vertical)
                {
                    if (this.horizontalMirror)
                    {
                        this.spawnBullet(10 | this.handleCommand, this.posX + this.stepX, this.posY + this.stepY);
                    }
                    else
                    {
                        this.spawnBullet(10, this.posX + this.stepX, this.posY + this.stepY);
                    }
                }
                else if (this.horizontalMirror)
                {
                    this.spawnBullet(9 | this.handleCommand, this.posX + this.stepX, this.posY + this.stepY);
                }
                else
                {
                    this.spawnBullet(9, this.posX + this.stepX, this.posY + this.stepY);
                }
            }

            if (this.emitCounter > 12)
            {
                this.emitting = false;
            }
        }
    }

    /**
     * Calculates the weapon frame index based on the current weapon upgrade level.
     * Returns 1 for level 2, 2/3 for level 3 (horizontal/vertical),
     * 4/5 for level 4 (horizontal/vertical), and 0 otherwise.
     */
    private int getWeaponFrame()
    {
        // Levels 0 and 1 map to frame 0. Level 2 has a single frame, and levels 3 and 4 have
        // separate horizontal and vertical frames.
        int weaponLevel = upgradeLevels[1];
        int frameIndex = 0;
        switch (weaponLevel)
        {
            case 2:
                frameIndex = 1;
                break;
            case 3:
                if (vertical)
                {
                    frameIndex = 3;
                }
                else
                {
                    frameIndex = 2;
                }
                break;
            case 4:
                if (vertical)
                {
                    frameIndex = 5;
                }
                else
                {
                    frameIndex = 4;
                }
        }

        return frameIndex;
    }

    /**
     * Static helper that returns the weapon frame index for a given orientation,
     * using the hero's current weapon upgrade level.
     * Returns 0-1 for basic levels, 2/3 for level 3, and 4/5 for level 4.
     */
    private static int getWeaponFrameFor(boolean verticalShot)
    {
        // Same mapping as getWeaponFrame, but the caller names the axis, so fireSpread can pick a
        // frame for each of its four directions.
        int weaponLevel = upgradeLevels[1];
        int frameIndex = 0;
        switch (weaponLevel)
        {
            case 2:
                frameIndex = 1;
                break;
            case 3:
                if (verticalShot)
                {
                    frameIndex = 3;
                }
                else
                {
                    frameIndex = 2;
                }
                break;
            case 4:
                if (verticalShot)
                {
                    frameIndex = 5;
                }
                else
                {
                    frameIndex = 4;
                }
        }

        return frameIndex;
    }

    /**
     * Horizontal shots start 9216 ahead of the hero and vertical ones 10240 ahead. The mirror flag
     * reverses the direction and adds the top-bit or bit-30 flag to the frame.
     */
    private void fireWeapon()
    {
        int size = getSize();
        boolean spread = isSpreadWeapon();

        if (!vertical)
        {
            if (horizontalMirror)
            {
                PlayerSprite.obtain(8, getWeaponFrame() | Integer.MIN_VALUE, this.posX - 9216, this.posY, -size, 0, spread);
            }
            else
            {
                PlayerSprite.obtain(8, getWeaponFrame(), this.posX + 9216, this.posY, size, 0, spread);
            }

            return;
        }
        
        if (horizontalMirror)
        {
            PlayerSprite.obtain(8, getWeaponFrame() | 1073741824, this.posX, this.posY + 10240, 0, size, spread);
        }
        else
        {
            PlayerSprite.obtain(8, getWeaponFrame(), this.posX, this.posY - 10240, 0, -size, spread);
        }
    }

    /**
     * Fires in all four directions regardless of facing, with the same offsets and flags as
     * fireWeapon.
     */
    private void fireSpread()
    {
        int size = getSize();
        boolean spread = isSpreadWeapon();

        PlayerSprite.obtain(8, getWeaponFrameFor(false) | Integer.MIN_VALUE, this.posX - 9216, this.posY, -size, 0, spread);
        PlayerSprite.obtain(8, getWeaponFrameFor(false), this.posX + 9216, this.posY, size, 0, spread);
        PlayerSprite.obtain(8, getWeaponFrameFor(true) | 1073741824, this.posX, this.posY + 10240, 0, size, spread);
        PlayerSprite.obtain(8, getWeaponFrameFor(true), this.posX, this.posY - 10240, 0, -size, spread);
    }

    private static int getWeaponCost()
    {
        int cost;
        // Integer division by 100 floors the value. For example, a table value of 250 gives 2, and
        // any value below 100 gives 0, which suppresses the end-of-animation shot in think().
        return (cost = dataTable[1][upgradeLevels[1]]) / 100;
    }

    private static boolean isSpreadWeapon()
    {
        // Only weapon level 4 marks projectiles as spread.
        if (upgradeLevels[1] == 4)
        {
            return true;
        }
        
        return false;
    }

    private void attack()
    {
        // Ignored while a rage trail is still being laid out (effectFrame below 5).
        if (this.rageActive && this.showingEffect && this.effectFrame < 5)
        {
            return;
        }
        else
        {
            // The attack pose is entered only from standing or walking poses, so pressing attack
            // during an attack has no effect.
            if (this.cellIndex == this.frameStand || this.cellIndex == this.frameWalk)
            {
                this.setFrame(this.frameAttack | this.handleCommand);
            }
            else if (this.cellIndex == this.frameStandVertical || this.cellIndex == this.frameWalkVertical)
            {
                this.setFrame(this.frameAttackVertical | this.handleCommand);
            }

            // In the rage pose set the attack poses are 22 and 23, so this starts a fresh trail
            // for update() to draw.
            if (this.cellIndex == 22 || this.cellIndex == 23)
            {
                this.showingEffect = true;
                this.effectFrame = 0;
            }

        }
    }

    /**
     * Also zeroes velocity, so a hero returned to idle stops moving immediately.
     */
    private void setIdleFrame(int flag)
    {
        velX = 0;
        velY = 0;
        if (vertical)
        {
            setFrame(frameStandVertical | flag);
            return;
        }
        setFrame(frameStand | flag);
    }

    public final void paint(Graphics g)
    {
        int tk = cluster.frameCount;
        // The HUD assumes a fixed 240 by 320 screen.
        g.setClip(0, 0, 240, 320);
        if (showingLabel)
        {
            g.setColor(9032420);
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
            g.drawString(label, 30, 280, 36);
        }

        SpriteSet sr;
        (sr = BattleScene.uiImages).paint(g, 0, 0, 1);
        sr.paint(g, 0, 284, 0);
        sr.paint(g, 60, 290, 3);
        // The icon bobs with a period of 8 frames: 4 * (tk % 8) / 4 is simply tk % 8, an offset of
        // 0 to 7 pixels.
        sr.paint(g, 5, 284 - sr.getGlyphHeight(24) - 4 * (tk % 8) / 4, 24);
        // The counter is decremented on every paint because the left operand runs first. The
        // alternate style shows on even frames until six paints have passed.
        if (livesFlash-- > 0 && cluster.frameCount % 2 == 0)
        {
            GameUtil.drawNumber(g, BattleScene.uiImages, 1, 33, 76, 290, lives);
        }
        else
        {
            GameUtil.drawNumber(g, BattleScene.uiImages, 1, 14, 76, 290, lives);
        }

        BattleScene.uiImages.paint(g, 25, 2, 26);
        if (energyFlash-- > 0 && cluster.frameCount % 2 == 0)
        {
            GameUtil.drawNumber(g, BattleScene.uiImages, 2, 33, 14, 3, scene.remaining);
            GameUtil.drawNumber(g, BattleScene.uiImages, 2, 33, 30, 3, scene.remaining + BattleScene.frameCount);
        }
        else
        {
            GameUtil.drawNumber(g, BattleScene.uiImages, 2, 14, 14, 3, scene.remaining);
            GameUtil.drawNumber(g, BattleScene.uiImages, 2, 14, 30, 3, scene.remaining + BattleScene.frameCount);
        }

        if (coinFlash-- > 0 && cluster.frameCount % 2 == 0)
        {
            GameUtil.drawNumber(g, BattleScene.uiImages, 5, 33, 211, 2, score);
        }
        else
        {
            GameUtil.drawNumber(g, BattleScene.uiImages, 5, 14, 211, 2, score);
        }

        if (GameScreen.heroIndex == 0)
        {
            sr.paint(g, 35, 291, 30);
        }
        else if (GameScreen.heroIndex == 1)
        {
            sr.paint(g, 35, 291, 29);
        }

        // The minimap is shown only outside the isLevelFour stage. drawTarget first repaints the
        // cell at last frame's position, then blinks the hero's dot.
        if (!GameScreen.isLevelFour())
        {
            drawTarget(0, this.lastX >> 10, this.lastY >> 10, this.posX >> 10, this.posY >> 10);
            // The buffer is centred in a 30-pixel box. For example, a width of 20 gives (30 - 20)
            // / 2 + 2 = 7.
            int mapX = (30 - bufferWidth) / 2 + 2;
            int mapY = (30 - bufferHeight) / 2 + 1;
            g.setClip(0, 0, 240, 320);
            int drawMapX = mapX;
            int drawMapY = mapY + 175 + 112;

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(mapBuffer, drawMapX, drawMapY, 20);

            if (this.showingTarget)
            {
                int mapX2 = 1;
                int mapY2 = 175;
                int mapTop = 112;
                // Converts units[1]'s position into minimap pixels, using the same scale as the
                // buffer.
                int enemyX = (BattleScene.units[1].posX >> 10) / dungeon.tileColumnWidth;
                int enemyY = (BattleScene.units[1].posY >> 10) / dungeon.tileRowHeight;
                g.setColor(16711680);
                g.drawArc(enemyX + mapX2 - pulseRadius,
                        enemyY + mapY2 - pulseRadius + mapTop,
                        2 * pulseRadius, 2 * pulseRadius, 0, 360);
                pulseRadius -= 2;
                if (pulseRadius <= 0)
                {
                    pulseRadius = 24;
                    showingTarget = false;
                }
            }
        }

        int barY = 290;
        g.setClip(0, 0, 240, 320);

        // Three bar rows at y 290, 299 and 308, one segment for each of levels 0 up to the upgrade
        // level, placed 25 pixels apart from x = 100.
        for (int row = 0; row < 3; ++row)
        {
            int filled;
            if (row == 0)
            {
                // The health row fills segments 0 to health - 1. For example, upgrade 2 with
                // health 2 fills segments 0 and 1 and leaves segment 2 empty; the other rows fill
                // every segment they show.
                filled = health - 1;
            }
            else
            {
                filled = upgradeLevels[row];
            }

            for (int col = 0; col <= upgradeLevels[row]; ++col)
            {
                if (col <= filled)
                {
                    drawBar(g, col * 25 + 100, barY, 24, 4, 0);
                }
                else
                {
                    drawBar(g, col * 25 + 100, barY, 24, 4, 1);
                }
            }

            barY += 9;
        }
    }

    /**
     * Style 0 draws a filled segment and any other style draws an empty one; each segment is a 24
     * by 4 rectangle.
     */
    private static void drawBar(Graphics graphics, int x, int y, int width, int height, int style)
    {
        graphics.setColor(16777215);
        if (style == 0)
        {
            graphics.setColor(16744960);
        }
        else
        {
            graphics.setColor(0);
        }

        graphics.fillRect(x, y, 24, 4);
    }

    public static void createBuffer(int w, int h)
    {
        // References are dropped and a collection is requested before the new image is allocated,
        // so the old image can be reclaimed first on small heaps.
        bufferGraphics = null;
        mapBuffer = null;
        System.gc();
        mapBuffer = Image.createImage(w, h);
        bufferGraphics = mapBuffer.getGraphics();
        bufferWidth = w;
        bufferHeight = h;
    }

    /**
     * Maps a tile id to an RGB colour for the minimap. Tiles 2 and 6 share a colour, and unlisted
     * ids get the background colour used in load.
     */
    private int tileColor(int x, int y)
    {
        int tile = dungeon.getTile(x, y);
        int color = 0;
        switch (tile)
        {
            case 1:
                color = 3363969;
                break;
            case 2:
                color = 7892560;
                break;
            case 4:
                color = 7539205;
                break;
            case 5:
                color = 255;
                break;
            case 6:
                color = 7892560;
                break;
            case 9:
                color = 65535;
                break;
            default:
                color = 1335;
                break;
        }
        return color;
    }

    public final void fillTile(int x, int y, int size)
    {
        // x and y are buffer pixels and are scaled to tile coordinates the same way load samples
        // them.
        int color = tileColor(x * dungeon.tileColumnWidth, y * dungeon.tileRowHeight);
        bufferGraphics.setColor(color);
        bufferGraphics.fillRect(x, y, size, size);
    }

    /**
     * Draws a target marker on the map buffer.
     * Type 0 draws a blinking red square at the target position; type 1 draws a magenta square.
     * Refreshes the map cell at the from-position each frame.
     */
    public final void drawTarget(int type, int fromX, int fromY, int toX, int toY)
    {
        // Cells are offset by -1 so the 2-by-2 dot centres on the position. For example, fromX 100
        // with a column width of 4 gives cell 24.
        int cellX = fromX / dungeon.tileColumnWidth - 1;
        int cellY = fromY / dungeon.tileRowHeight - 1;
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        fillTile(cellX, cellY, 2);
        // A negative target only erases the old cell.
        if (toX < 0 || toY < 0)
        {
            return;
        }
        
        int targetX = toX / dungeon.tileColumnWidth - 1;
        int targetY = toY / dungeon.tileRowHeight - 1;

        switch (type)
        {
            case 0:
                // Type 0 shows the dot on 3 of every 5 frames. On the other frames the old cell
                // was already repainted, so the dot disappears.
                if (cluster.frameCount % 5 < 3)
                {
                    bufferGraphics.setColor(16711680);
                    bufferGraphics.fillRect(targetX, targetY, 2, 2);
                    return;
                }
                break;
            case 1:
                bufferGraphics.setColor(16711935);
                bufferGraphics.fillRect(targetX, targetY, 2, 2);
                break;
            default:
                break;
        }
    }

    public final boolean acceptsTile(int tileType)
    {
        // Tiles 1, 2, 5, 6, 9 and 10 are accepted, including the 10 cells placed by item 9; all
        // others, including unknown ids, are refused.
        switch (tileType)
        {
            case 0:
            case 3:
            case 4:
            case 7:
            case 8:
            default:
                return false;
            case 1:
            case 2:
            case 5:
            case 6:
            case 9:
            case 10:
                return true;
        }
    }

    protected final boolean canCollideWith(Sprite other)
    {
        return true;
    }

    /**
     * Handles a collision between the hero and another sprite,
     * dispatching on the sprite's type.
     * Returns true if the collision was processed, false otherwise.
     */
    protected final boolean onContact(Sprite sprite)
    {
        // A contact is handled only once per change reported by hasSerialChanged.
        if (!hasSerialChanged(sprite))
        {
            return false;
        }
        
        // While fadeFrames is positive (set to 16 by takeDamage and respawnAt), contacts are
        // ignored, which gives a short grace period.
        if (health > 0 && lives >= 0 && fadeFrames <= 0 && !scene.paused)
        {
            switch (sprite.identifier)
            {
                // Identifiers 5, 19, 11 and 21 fall through to takeDamage below, which is skipped
                // while attracting is set; 7 and 10 always deal damage.
                case 5:
                case 19:
                    if (GameScreen.isLevelFour() && fadeFrames > 0)
                    {
                        return false;
                    }
                    break;
                case 7:
                case 10:
                    this.takeDamage(sprite);
                    return true;
                case 11:
                case 21:
                    break;
                case 15:
                    if (flashing)
                    {
                        return false;
                    }
                    
                    flashing = true;
                    flashTimer = 0;
                    spawnBullet(5, posX, posY);
                    return true;
                case 17:
                    if (attracting || hitCooldown > 0)
                    {
                        return false;
                    }
                    
                    // Identifier 17 drains GameScreen.PARAM_34 health per hit, with 10 thinks of
                    // hitCooldown between hits. The death particle here spawns at the old
                    // position, before the respawn.
                    if ((health -= GameScreen.PARAM_34) > 0)
                    {
                        hitCooldown = 10;
                        spawnBullet(4, posX, posY);
                    }
                    else
                    {
                        addLives(-1);
                        if (lives < 0)
                        {
                            velX = 0;
                            velY = 0;
                            BattleScene.clearStage();
                        }
                        else
                        {
                            spawnParticle(0, posX, posY, true);
                            resetLevel();
                            respawnAt(BattleScene.units[1].posX - 30720, BattleScene.units[1].posY);
                        }
                    }
                    return true;
                default:
                    return false;
            }
            
            if (!attracting)
            {
                takeDamage(sprite);
            }
            return true;
        }
        
        return false;
    }

    private void reset2()
    {
        // Every effect slot is marked inactive without restoring saved poses, so callers rebuild
        // the poses with updateFrames afterward.
        for (int i = 0; i < 17; ++i)
        {
            effectStatus[i] = -1;
        }
        showingLabel = false;
        shieldActive = false;
        rageActive = false;
        invincible = false;
        hasted = false;
        trapActive = false;
        frozen = false;
        attracting = false;
        emitting = false;
        showingEffect = false;
        effectFrame = 0;
        shooting = false;
    }

    /**
     * Returns true if the player still has lives remaining or health greater than zero.
     */
    public static boolean isAlive()
    {
        // Returns false only when both conditions hold. For example, health 0 with lives 2 still
        // counts as alive, and so does health 5 with lives -1.
        if (health <= 0 && lives < 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Activates a power-up or bonus effect by item id, records its start time
     * and sets the label to the item's name.
     */
    public final void activatePower(int id)
    {
        // While the trap is active, picking up item 9 again is ignored entirely, including the
        // label.
        if (!trapActive || id != 9)
        {
            // Repeating an item restarts its timer, since expiry in think() measures from this
            // time.
            long[] var10000 = effectStartTimes;
            var10000[id] = GameScreen.timeMillis();
            this.effectStatus[id] = 1;
            switch (id)
            {
                case 0:
                    // The pose set is saved only when the shield is not already active, so a
                    // repeat pickup does not save the shield poses as the originals.
                    if (!shieldActive)
                    {
                        shieldActive = true;
                        savedFrameStand = frameStand;
                        savedFrameStandVertical = frameStandVertical;
                        savedFrameWalk = frameWalk;
                        savedFrameWalkVertical = frameWalkVertical;
                        savedFrameAttack = frameAttack;
                        savedFrameAttackVertical = frameAttackVertical;
                        frameStand = 6;
                        frameStandVertical = 7;
                        frameWalk = 8;
                        frameWalkVertical = 9;
                        frameAttack = 10;
                        frameAttackVertical = 11;
                        setIdleFrame(handleCommand);
                    }
                    break;
                case 1:
                    if (!rageActive)
                    {
                        rageActive = true;
                        savedFrameStand = frameStand;
                        savedFrameStandVertical = frameStandVertical;
                        savedFrameWalk = frameWalk;
                        savedFrameWalkVertical = frameWalkVertical;
                        savedFrameAttack = frameAttack;
                        savedFrameAttackVertical = frameAttackVertical;
                        frameStand = 18;
                        frameStandVertical = 19;
                        frameWalk = 20;
                        frameWalkVertical = 21;
                        frameAttack = 22;
                        frameAttackVertical = 23;
                        setIdleFrame(handleCommand);
                    }
                    break;
                case 2:
                    invincible = true;
                    break;
                case 3:
                    hasted = true;
                    break;
                case 4:
                    frozen = true;
                    break;
                case 5:
                    attracting = true;
                    spawnBullet(8, posX, posY);
                    break;
                case 6:
                    addLives(1);
                    break;
                case 7:
                    // Heals one point, capped at the maximum for the current health upgrade.
                    if (++health > dataTable[0][upgradeLevels[0]])
                    {
                        health = dataTable[0][upgradeLevels[0]];
                    }
                    break;
                case 8:
                    // addScore halves its argument, so this adds 250.
                    addScore(500);
                    break;
                case 9:
                    trapActive = true;
                    int duration = GameScreen.itemDurations[id];

                    // Surrounds units[1] with twelve score objects lasting the item's duration:
                    // two rows of four at ±17408 vertically, spaced 12288 apart starting 18432 to
                    // the left, plus two on each side.
                    int baseX = BattleScene.units[1].posX - 18432;
                    int baseY = BattleScene.units[1].posY;
                    for (int i = 0; i < 4; i++)
                    {
                        spawnScore(0, baseX + i * 12288, baseY - 17408, duration);
                        spawnScore(0, baseX + i * 12288, baseY + 17408, duration);
                    }

                    int playerX = BattleScene.units[1].posX;
                    int playerY = BattleScene.units[1].posY - 6144;
                    spawnScore(0, playerX - 18432, playerY + 1024, duration);
                    spawnScore(0, playerX - 18432, playerY + 13312, duration);
                    spawnScore(0, playerX + 18432, playerY + 1024, duration);
                    spawnScore(0, playerX + 18432, playerY + 13312, duration);

                    int tileX = BattleScene.units[1].posX >> 10;
                    int tileY = BattleScene.units[1].posY >> 10;
                    // Marks the twelve surrounding cells with tile 10; think() restores them to 9
                    // when the effect expires.
                    dungeon.setTile(tileX - 18, tileY - 18, 0, 10);
                    dungeon.setTile(tileX - 6, tileY - 18, 1, 10);
                    dungeon.setTile(tileX + 6, tileY - 18, 1, 10);
                    dungeon.setTile(tileX + 18, tileY - 18, 2, 10);
                    dungeon.setTile(tileX - 18, tileY - 6, 6, 10);
                    dungeon.setTile(tileX - 18, tileY + 6, 6, 10);
                    dungeon.setTile(tileX + 18, tileY - 6, 7, 10);
                    dungeon.setTile(tileX + 18, tileY + 6, 7, 10);
                    dungeon.setTile(tileX - 18, tileY + 18, 3, 10);
                    dungeon.setTile(tileX - 6, tileY + 18, 4, 10);
                    dungeon.setTile(tileX + 6, tileY + 18, 4, 10);
                    dungeon.setTile(tileX + 18, tileY + 18, 5, 10);
                    break;
                case 10:
                    // On level 22 this item only records its timer and label.
                    if (GameScreen.currentLevel != 22)
                    {
                        shooting = true;
                        spawnBonus(0, GameCanvas.cameraX + cluster.viewWidth / 2, GameCanvas.cameraY + cluster.viewHeight - (5 << 10), 0, -1024);
                    }
                    break;
                case 11:
                    posX = BattleScene.units[1].posX - 30720;
                    posY = BattleScene.units[1].posY;
                    break;
                case 12:
                    scene.endStage();
                    break;
                case 13:
                    // Sets all upgrades to the maximum, but health, speed and poses are not
                    // recomputed here.
                    for (int i = 0; i < upgradeLevels.length; i++)
                    {
                        upgradeLevels[i] = 4;
                    }
                    break;
                case 14:
                    incrementUpgrade(0);
                    break;
                case 15:
                    incrementUpgrade(1);
                    break;
                case 16:
                    incrementUpgrade(2);
                    break;
            }

            // Only the label text is set; showingLabel must be set elsewhere for paint to draw it.
            label = GameScreen.itemNames[id];
        }
    }

    /**
     * Applies damage to the player based on the contacting sprite type:
     * types 5, 7, 10 and 19 take all remaining health, type 11 deals paramOne
     * and type 21 deals paramTwo. When health reaches zero a life is lost and
     * the player respawns, or the result screen is shown.
     */
    private void takeDamage(Sprite s)
    {
        if (scene.paused)
        {
            return;
        }

        // Setting fadeFrames starts the contact grace period even when the damage is zero.
        fadeFrames = 16;
        int damage = 0;
        switch (s.identifier)
        {
            case 5:
            case 7:
            case 10:
            case 19:
                // health + 1 always drives health below zero. For example, health 3 takes 4 damage
                // and ends at -1.
                damage = health + 1;
                break;
            case 11:
                damage = GameScreen.PARAM_8;
                break;
            case 21:
                // Identifiers not listed deal no damage.
                damage = GameScreen.PARAM_23;
        }

        if ((health -= damage) <= 0)
        {
            addLives(-1);
            if (lives < 0)
            {
                BattleScene.clearStage();
            }
            else
            {
                // Respawn runs before the particle is spawned, so the particle appears at the new
                // position.
                resetLevel();
                respawnAt(BattleScene.units[1].posX - 30720, BattleScene.units[1].posY);
                spawnParticle(0, posX, posY, true);
            }
        }
    }

    public final void moveToSprite(int index)
    {
        velX = 0;
        velY = 0;
        posX = BattleScene.units[index].posX;
        posY = BattleScene.units[index].posY;
        setFrame(frameStand | handleCommand);
        // Resets the dungeon and reloads the stage around the new position, the same sequence
        // respawnAt uses outside the isLevelFour stage.
        dungeon.reset();
        cluster.loadStage();
        scene.updateVisibleCells();
    }

    public final void respawnAt(int x, int y) {
        fadeFrames = 16;
        int flags = 0;

        byte tankFlags;
        // Bit 128 of the tank definition becomes the top-bit frame flag, and bit 64 becomes bit
        // 30.
        if(((tankFlags = BattleScene.tankDefs[this.soul][5]) & 128) != 0) {
            flags |= Integer.MIN_VALUE;
        }

        if((tankFlags & 64) != 0) {
            flags |= 1073741824;
        }

        // In the isLevelFour stage, x and y are ignored. The hero is placed at the view's
        // horizontal centre, 50 << 10 above the bottom edge, and the stage is not reloaded.
        if(GameScreen.isLevelFour()) {
            this.velX = 0;
            this.posX = GameCanvas.cameraX + this.cluster.viewWidth / 2;
            this.posY = GameCanvas.cameraY + this.cluster.viewHeight - (50 << 10);
            this.setFrame(this.frameStandVertical | flags);
        } else {
            this.velX = 0;
            this.posX = x;
            this.posY = y;
            this.setFrame(this.frameStandVertical | flags);
            this.dungeon.reset();
            this.cluster.loadStage();
            this.scene.updateVisibleCells();
        }

        this.fadeFrames = 16;
    }

    /**
     * Adds half the given amount to the player's score (max 99999).
     * Sets the coin flash animation counter unless the score was capped.
     */
    public final void addScore(int points)
    {
        // Points are halved with integer division. For example, 5 adds 2 and 1 adds nothing.
        int pts = points / 2;
        if ((score += pts) > 99999)
        {
            score = 99999;
        }
        else
        {
            coinFlash = 6;
        }
    }

    /**
     * Adds the given amount to the player's life count (max 9).
     * Sets the lives flash animation counter unless the count was capped.
     */
    private void addLives(int delta)
    {
        // Negative results are kept, since lives below zero mean game over. Any change that stays
        // at or below 9, including a loss, starts the lives flash.
        if ((lives += delta) > 9)
        {
            lives = 9;
        }
        else
        {
            livesFlash = 6;
        }
    }

    /**
     * Starts the energy display flash and clamps the viewport.
     */
    public final void flashEnergy()
    {
        // Starts the six-paint flash of the two energy numbers drawn in paint.
        energyFlash = 6;
        cluster.clampCamera();
    }

}
