/*
 * Implements several level objects chosen by type. Type 9 conjures a flying jinn when the player
 * comes near, types 33 and 37 sink while a player stands on them and return home afterwards, type
 * 24 bounces a player who lands on it, and type 37 is drawn as a row of tiles. update gathers
 * Player2 sprites whose next-position box overlaps this one into hitSprites, and think acts on
 * that list by type. homeX, homeY and travelled record the start point and how far the object has
 * sunk.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;

/**
 * 精灵物类的冲突反应行为。
 * 
 */
public final class GenieSprite extends Sprite {
    private static final byte IDLE = 0;
    private static final byte CONJURING = 1;
    private static final byte IN_BATTLE = 2;

    /**
     * Used as the cap on travelled, the downward distance in posY units, not as a speed.
     */
    private int maxSpeed = 0x4000;

    /**
     * Holds up to 4 overlapping players per pass; hitCount goes on counting past 4.
     */
    private Sprite[] hitSprites;
    private int hitCount = 0;
    /**
     * Counts think calls with contact; movement or bounce waits until it exceeds 1, so the first
     * contact frame is skipped.
     */
    private int hitFrames;

    /**
     * Sum of stepY since load; a positive value means the object is below its home.
     */
    private int travelled;

    private int homeX;
    private int homeY;

    // 平铺绘制
    private int tileCount;
    private int tileStep;
    private int tileSpan;

    // Lamp Jinn
    private int phase = IDLE;
    /**
     * Distance in pixels, compared with the lamp-to-player gap after >> 10; jinnId stays -1 until
     * a jinn is spawned.
     */
    private int range = 128;
    private int jinnId = -1;

    public GenieSprite(int type, GameCanvas scene) {
        super(type, scene);
    }

    public final void reset() {
        super.reset();
        setMoveRight();
        travelled = 0;

        switch (this.type) {
        case 9:
            phase = IDLE;
            break;
        }
    }

    public final boolean loadData(byte[] flags) {
        super.loadData(flags);
        setMoveRight();
        homeX = posX;
        homeY = posY;
        travelled = 0;
        hitSprites = new Sprite[4];

        switch (this.type) {
        case 9:
            phase = IDLE;
            jinnId = -1;
            break;
        case 33:
            maxSpeed = 0x4000;
            break;
        case 37:
            // tileStep is the box width in pixels, and tileSpan equals it, so tileCount is always
            // 1: a width of 24 gives (24 + 23) / 24 = 1.
            tileStep = (boxRight - boxLeft);
            tileSpan = tileStep;
            tileCount = (tileSpan + tileStep - 1) / tileStep;

            forward = true;
            depth = 11;
            homeX = posX;
            homeY = posY;
            maxSpeed = 0x5800;
            break;
        }

        return true;
    }

    public final void update() {
        for (int i = 0; i < 4; i++) {
            hitSprites[i] = null;
        }
        // A one-element array lets takeActors report how many actors are in the returned array.
        int[] count = new int[1];
        Sprite[] as = scene.takeActors(count);

        hitCount = 0;
        for (int i = 0; i < count[0]; i++) {
            if (as[i] instanceof Player2) {
                collide(as[i]);
            }
        }

        // The pass before moving and the pass after both call addFlat on each overlapping player,
        // but only the second pass's list is left for think.
        integrate();

        // 位移
        posX += stepX;
        posY += stepY;
        // Only vertical movement counts toward the sinking distance.
        travelled += stepY;

        for (int i = 0; i < 4; i++) {
            hitSprites[i] = null;
        }
        as = scene.takeActors(count);
        hitCount = 0;
        for (int i = 0; i < count[0]; i++) {
            if (!(as[i] instanceof Player2)) {
                continue;
            }
            collide((Player2) as[i]);
        }
    }

    public final void render(Graphics g, int x, int y) {
        int i;
        switch (this.type) {
        case 37:
            // Type 37 moves to its home, draws tileCount copies tileStep pixels apart, then
            // restores its position so drawing never moves it.
            int recoverX = posX;
            int recoverY = posY;
            posX = homeX;
            posY = homeY;
            for (i = 0; i < tileCount; i++) {
                super.render(g, x, y);
                posX += (tileStep << 10);
            }
            posX = recoverX;
            posY = recoverY;
            break;
        default:
            super.render(g, x, y);
            break;
        }
    }

    // detect collision
    private final void collide(Sprite a) {
        int sx = 0; // source
        int sy = 0;
        int tx = 0; // target
        int ty = 0;

        // 计算玩家的包围盒，并以此范围检测冲突。
        int al = a.boxLeft;
        int ar = a.boxRight;
        int at = a.boxTop;
        int ab = a.boxBottom;

        // Tests the player's box at its next position, position plus velocity shifted right 10
        // into pixels, against this sprite.
        sx = al + ((a.posX + a.velX) >> 10);
        tx = ar + ((a.posX + a.velX) >> 10);
        sy = at + ((a.posY + a.velY) >> 10);
        ty = ab + ((a.posY + a.velY) >> 10);
        if (overlaps(sx, sy, tx, ty)) {
            a.addFlat(this);
            // The player is stored only while there is room, but every overlap is counted.
            if (hitCount < hitSprites.length) {
                hitSprites[hitCount] = a;
            }
            ++hitCount;
        }
    }

    public final void think() {
        switch (this.type) {
        case 9: // 灯灵
            GenieSprite self = this;
            Sprite p = getPlayer();
            switch (phase) {
            case IDLE:
                // 玩家从左侧进入范围时召唤灯神。
                if (p.posX < self.posX && (self.posX - p.posX) >> 10 < range) {
                    // A jinn made earlier is told to stop attacking; otherwise a type-10 actor is
                    // spawned at the lamp and its index kept. In both branches the phase moves to
                    // CONJURING only when a jinn exists.
                    if (self.jinnId >= 0) {
                        FlyEnemy jinn = (FlyEnemy) self.scene.actorAt(jinnId);
                        if (jinn != null) {
                            self.phase = CONJURING;
                            jinn.stopAttack();
                        } else {
                            System.out.println("参数错误：没有灯神！！！");
                        }
                    } else {
                        Sprite jinn = self.scene.spawnActor(10, -1);
                        if (jinn != null) {
                            jinn.posX = self.posX;
                            jinn.posY = self.posY;
                            self.phase = CONJURING;
                            self.jinnId = scene.indexOfActor(jinn);
                        } else {
                            System.out.println("no lamp jinn to conjure!");
                        }
                    }
                }
                break;

            case CONJURING: // 玩家落到自身上时令灯神攻击
                // The touch must come from an active player; IN_BATTLE then does nothing more
                // until reset puts the lamp back to IDLE.
                if (self.collidesWith(p) && p.active) {
                    FlyEnemy jinn = (FlyEnemy) self.scene.actorAt(jinnId);
                    jinn.startAttack();
                    self.phase = IN_BATTLE;
                }
                break;

            case IN_BATTLE:
                break;
            }
            break;
        case 33:
            adjustVelocity();
            break;
        case 37:
            adjustVelocity();
            break;
        case 24:
            self = this;
            // hitFrames restarts whenever nobody touches; it grows once per touching player, and
            // from the second count on a player that canReach the top is bounced.
            if (self.hitCount == 0) {
                self.hitFrames = 0;
            }
            for (int i = 0; i < self.hitCount; i++) {
                Player2 player = (Player2) self.hitSprites[i];
                self.hitFrames++;
                boolean over = self.canReach(self.hitSprites[i]);
                if (self.hitFrames > 1 && over) {
                    player.bounce();
                }
            }
            break;
        }
    }

    public final void release() {
        // A lamp first makes its jinn spawn a cloud and forgets its index before the lamp itself
        // is removed.
        if (this.type == 9) {
            if (jinnId >= 0) {
                FlyEnemy jinn = (FlyEnemy) scene.actorAt(jinnId);
                if (jinn != null) {
                    jinn.spawnCloud();
                }
                jinnId = -1;
            }
        }
        scene.removeActor(index);
    }

    // 判断下落中的玩家是否到达自身顶部
    private boolean canReach(Sprite player) {
        // A rising player, with a negative velY, never counts.
        if (player.velY < 0) {
            return false;
        }
        int my = (posY >> 10) + boxTop;
        int ry = (player.posY >> 10) + player.boxBottom;

        // The tolerance is twice the vertical speed in pixels, at least 2: velY 3072 gives 6144 >>
        // 10 = 6, so feet within 6 pixels of the top whose next step reaches the top count.
        int target = Math.max(Math.abs((player.velY << 1) >> 10), 2);
        return (Math.abs(ry - my) <= target
                && ((player.posY + player.stepY) >> 10) + player.boxBottom >= my);
    }

    // 玩家在其角色上时，修改链子柱上下移动的方向
    private final void adjustVelocity() {
        if (hitSprites[0] != null) {
            boolean inmotion = true;
            // Frame index 8 of the player stops the sinking.
            int state = hitSprites[0].getFrameIndex();
            if (state == 8 || state == 8) {
                inmotion = false;
            }
            boolean over = canReach(hitSprites[0]);
            hitFrames++;
            // 玩家站在上面且未超出最大行程时向下移动。
            if (inmotion && hitFrames > 1 && over && travelled < maxSpeed) {
                velY = 0x1000;
            } else {
                velY = 0;
            }
        } else {
            // With nobody on it, the object rises at 0x1000 until travelled is no longer positive,
            // then snaps to homeY, dropping any overshoot.
            hitFrames = 0;
            if (travelled > 0) {
                velY = -0x1000;
            } else {
                velY = 0;
                if (posY != homeY) {
                    posY = homeY;
                    travelled = 0;
                }
            }
        }
    }
}
