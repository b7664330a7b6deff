/*
 * Runs one enemy on the map. load or spawnAt first fixes its speed, hp, shot interval, a snapshot
 * of the target position taken from GameStage.actors[1], and an opening heading. Each frame, tick
 * picks a direction or a shot through the state field: states 5 and 6 drive in from the edge,
 * state 7 follows onAction, and other states go through updateState or chaseOrAttack. The move
 * helpers write those choices into nextVelX and nextVelY. update then copies them into velocity,
 * moves the enemy and removes it when it leaves the map or the player is firing, while checkHit
 * handles damage and death. lastActionTime and actionInterval are shared by every timed-shot path,
 * so they must be set by load or spawnAt before tick runs.
 */
package com.obvilio.game;

import com.obvilio.engine.GameUtil;
import com.obvilio.engine.ResourceLoader;
import javax.microedition.lcdui.Graphics;

public final class EnemyBot extends Actor {

    /**
     * Timestamp in milliseconds used by fireTimed and isCooldownOver: a shot is allowed only when
     * more than actionInterval has passed since it. Steering decisions also reset it, which delays
     * the next shot.
     */
    private long lastActionTime;
    /**
     * Copied from getHp by loadTimings. checkHit subtracts Player.getPhase() from it for kind 4,
     * and at zero or below paint draws nothing and checkHit ignores further hits.
     */
    private int hp;
    /**
     * Set to 45 by load and to the spawn argument by spawnAt. It reaches dropItem on death only
     * when below 0x11, so the value 45 from load never drops anything.
     */
    private int effect;
    /**
     * Direction code 1 to 4, set by the flank starters and onAction. It selects the branch used
     * for state 7 retreats and for steering under tactic 1 outside the band.
     */
    private int mode;
    /**
     * Magnitude, in the same fixed-point units as posX, that the move helpers write into nextVelX
     * or nextVelY with the sign of the chosen direction.
     */
    private int speed;
    /**
     * Milliseconds between timed shots, chosen per type in loadTimings; types other than 1, 2, 3,
     * 4 and 6 leave it as it was.
     */
    private int actionInterval;
    /**
     * Set to 10 after a shot in updateState or tactic 1, then counted down in state 0 before the
     * enemy moves on to state 3.
     */
    private int waitTimer;
    /**
     * Set to 3 when state 2 picks a stance; state 1 waits for it to drop below zero before
     * deciding again.
     */
    private int idleTimer;
    /**
     * Tick counter for subTactic 1: it re-steers when the counter passes 100, so once every 101
     * ticks, and then restarts from 0.
     */
    private int shotTimer;
    /**
     * Incremented on each chaseOrAttack call. An aligned shot there needs it above 15 and resets
     * it to 0, which spaces those shots by at least 16 calls.
     */
    private int moveCounter;
    /**
     * Pixel position of GameStage.actors[1], captured only in load and spawnAt; -1 on both axes
     * when that slot is empty.
     */
    private int targetX;
    private int targetY;
    /**
     * Row band targetY minus 100 to targetY plus 100, set by spawnAt only when both target
     * coordinates are positive. Inside it, tactic 1 falls back to updateState.
     */
    private int minY;
    private int maxY;
    /**
     * Tens digit of the spawnAt parameter; subTactic below is the units digit. For example,
     * parameter 11 gives tactic 1 and subTactic 1.
     */
    private int tactic;
    private int subTactic;
    /**
     * Behaviour state: 5 while entering from the edge, 6 for a one-tick turn before re-entering, 7
     * for the retreat after onAction, 0 to 3 for the updateState cycle; the flank starters set 2.
     */
    private int state;
    /**
     * Set to 5 by onAction when not blocked, then counted down by state 7 before a new direction
     * is picked.
     */
    private int retreatTimer;
    /**
     * Result of tryMove, stored each frame while a state 5 or 6 enemy's box still sticks out of
     * the map. onAction then skips resetting retreatTimer.
     */
    private boolean blocked;
    /**
     * Refreshed by update from hasTarget() while hp is not negative; state 7 gives up its retreat
     * as soon as this is false.
     */
    private boolean hasTarget;
    /**
     * paint increments it and always draws while it is below 2, so a new or respawned enemy shows
     * even before it moves.
     */
    private int frameCount;
    /**
     * Position saved at the start of update, before any movement; paint and eraseAtPrev use it as
     * the place to clear.
     */
    private int prevX;
    private int prevY;
    /**
     * Separate clock for the stage 0 firing loop in tick, so that loop does not share
     * lastActionTime with the steering code.
     */
    private long lastFireTime;
    /**
     * Entry direction chosen by spawnAt: 1 right, 2 down, 3 left, 4 up. State 5 repeats this move
     * every tick.
     */
    private int moveDir;

    public EnemyBot(int slot, ResourceLoader loader) {
        super(slot, loader);
    }

    /**
     * Reads speed and hp through the Actor getters, then picks the shot interval for the type from
     * GameScreen2. Kind 4 also restarts lastFireTime, so its first stage 0 shot waits a full
     * interval.
     */
    private void loadTimings() {
        speed = getSpeed();
        hp = getHp();
        if (type == 2) {
            actionInterval = GameScreen2.paramJ;
        } else if (type == 1) {
            actionInterval = GameScreen2.paramP;
        } else if (type == 4) {
            actionInterval = GameScreen2.paramL;
            lastFireTime = System.currentTimeMillis();
        } else if (type == 3) {
            actionInterval = GameScreen2.paramQ;
        } else if (type == 6) {
            actionInterval = GameScreen2.paramR;
        }
    }

    /**
     * Loads the base actor data, then the timings and the target snapshot. It always returns true
     * and leaves state as it was, so spawnAt is what puts the enemy into its entry drive.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        loadTimings();
        // Slot 1 of GameStage.actors is the target; the -1 values make spawnAt's
        // positive-coordinate check skip the row band.
        if (GameStage.actors[1] != null) {
            targetX = GameStage.actors[1].posX >> 10;
            targetY = GameStage.actors[1].posY >> 10;
        } else {
            targetX = -1;
            targetY = -1;
        }
        lastActionTime = System.currentTimeMillis();
        effect = 45;
        frameCount = 0;
        return true;
    }

    public final void update() {
        // Saved before updateMovement and the state moves, so prevX and prevY hold where the enemy
        // was drawn last frame.
        prevX = posX;
        prevY = posY;
        updateMovement();
        // Velocity for this frame comes from whatever the move helpers wrote into nextVelX and
        // nextVelY during tick.
        velX = nextVelX;
        velY = nextVelY;
        nextVelX = nextVelX;
        nextVelY = nextVelY;

        // States 5 and 6 are the entry drive from outside the map; every other state takes the
        // default branch.
        switch (state) {
            default:
                // The horizontal probes run first and the vertical ones second, so when both fire
                // in one frame startFlankUp or startFlankDown overwrites the mode set by the
                // horizontal flank.
                if (canMoveLeft()) {
                    startFlankLeft();
                } else if (canMoveRight()) {
                    startFlankRight();
                }
                if (canMoveDown()) {
                    startFlankUp();
                } else if (canMoveUp()) {
                    startFlankDown();
                }
                posX += velX;
                posY += velY;
                // The enemy is registered with the stage only while hp is zero or more; a negative
                // hp still moves but is not added.
                if (hp >= 0) {
                    hasTarget = hasTarget();
                    stage.addUnit(this);
                }
                // Positions are fixed-point with 10 fractional bits, so for example posX 51200 is
                // pixel 50.
                int px = posX >> 10;
                int py = posY >> 10;
                int maxX = map.getWidth();
                int maxY = map.getHeight();
                // Only a centre strictly outside 0 to width or 0 to height ends the enemy. The
                // return skips the player-firing check, so one exit counts one kill.
                if (px < 0 || px > maxX || py < 0 || py > maxY) {
                    release();
                    eraseAtPrev();
                    stage.onEnemyKilled();
                    return;
                }
                break;
            case 5: // fall through
            case 6:
                // The box is taken from the position before this frame's step, so the move just
                // made is checked on the next frame.
                int left = (posX >> 10) - halfWidth;
                int right = (posX >> 10) + halfWidth;
                int top = (posY >> 10) - halfHeight;
                int bottom = (posY >> 10) + halfHeight;
                int width = map.getWidth();
                int height = map.getHeight();
                posX += velX;
                posY += velY;
                // While any edge is outside the map, tryMove runs and its result is kept in
                // blocked. Once the whole box is inside, the enemy switches to state 1 and normal
                // AI.
                if (left < 0 || top < 0 || right > width || bottom > height) {
                    blocked = tryMove(true);
                } else {
                    state = 1;
                }
                break;
        }
        Player g;
        // While the player's firing flag is set, every enemy that reaches this point is removed
        // and scores 100 points.
        if ((g = (Player) stage.getPlayer()).firing) {
            release();
            eraseAtPrev();
            g.addScore(100);
            g.flashScore();
            stage.onEnemyKilled();
        }
    }

    public final void tick() {
        // On stage 0 enemies never steer; they only fire on the lastFireTime clock and then
        // return.
        if (GameScreen2.stageIndex == 0) {
            if (System.currentTimeMillis() - lastFireTime > actionInterval) {
                lastFireTime = System.currentTimeMillis();
                fire();
            }
            return;
        }
        Player g = (Player) stage.getPlayer();
        // Steering runs only while the player is neither stunned nor magnetActive. Otherwise the
        // else branch stops the enemy and puts it into state 2, unless it is still entering.
        if (!g.stunned && !g.magnetActive) {
            // Each tick re-issues the entry move, which also restores velocity after a stop.
            // moveDir 4 falls into the empty default and moveDir 0 does nothing.
            if (state == 5) {
                switch (moveDir) {
                    case 1:
                        moveRight();
                        break;
                    case 2:
                        moveDown();
                        break;
                    case 3:
                        moveLeft();
                        break;
                    case 4:
                        moveUp();
                    default:
                        break;
                }
                return;
            } else if (state == 6) {
                // State 6 keeps moving along the current facing for one tick, then resumes the
                // entry drive.
                turnTowardPlayer();
                state = 5;
                return;
            } else if (state == 7) {
                // Without a target the retreat ends at once: the enemy keeps its facing, returns
                // to state 1 and may take a timed shot.
                if (!hasTarget) {
                    turnTowardPlayer();
                    state = 1;
                    fireTimed();
                    return;
                }
                // When the countdown runs out, a roll under 4 from randomInt(12) waits 6 more
                // ticks. Otherwise roll 0 keeps to the mode's own axis and roll 1 steers toward
                // the target on the other axis. For example, mode 1 with roll 1, py 40 and targetY
                // 80 gives moveDown.
                if (--retreatTimer < 0) {
                    int roll;
                    if ((roll = GameUtil.randomInt(12)) < 4) {
                        retreatTimer = 6;
                        return;
                    }
                    roll = GameUtil.randomInt(2);
                    int px = posX >> 10;
                    int py = posY >> 10;
                    boolean needRight = px < targetX;
                    boolean needDown = py < targetY;
                    switch (mode) {
                        default:
                            break;
                        case 1:
                            if (roll == 0) {
                                moveRight();
                            } else if (needDown) {
                                moveDown();
                            } else {
                                moveUp();
                            }
                            break;
                        case 2:
                            if (roll == 0) {
                                moveLeft();
                            } else if (needDown) {
                                moveDown();
                            } else {
                                moveUp();
                            }
                            break;
                        case 3:
                            if (roll == 0) {
                                moveUp();
                            } else if (needRight) {
                                moveRight();
                            } else {
                                moveLeft();
                            }
                            break;
                        case 4:
                            if (roll == 0) {
                                moveDown();
                            } else if (needRight) {
                                moveRight();
                            } else {
                                moveLeft();
                            }
                            break;
                    }
                    // After any direction is chosen the enemy goes back to state 1 and the shot
                    // timer restarts, so it cannot fire immediately after turning.
                    state = 1;
                    lastActionTime = System.currentTimeMillis();
                } else {
                    fireTimed();
                }
                return;
            } else {
                // Here the choice depends on the Actor's current action value: actions 0 and 1 use
                // the tactic, and actions 2 and 3 chase.
                switch (action) {
                    default:
                        break;
                    case 0: // fall through
                    case 1:
                        switch (tactic) {
                            case 0:
                                updateState();
                                break;
                            case 1:
                                int py = posY >> 10;
                                // Inside the minY to maxY band tactic 1 behaves like tactic 0.
                                // Outside it, a roll under 2 from randomInt(6) tries a cooled-down
                                // shot, and otherwise the enemy steers by mode.
                                if (py <= maxY && py >= minY) {
                                    updateState();
                                    break;
                                }
                                int nextMode = mode;
                                int roll;
                                if ((roll = GameUtil.randomInt(6)) < 2) {
                                    if (isCooldownOver()) {
                                        waitTimer = 10;
                                        fire();
                                        lastActionTime = System.currentTimeMillis();
                                    }
                                    break;
                                }
                                switch (nextMode) {
                                    case 1:
                                        // dirs comes from scanDirections: index 1 is left, 2
                                        // right, 3 down and 4 up, and a move is taken only where
                                        // the entry is true. Mode 1 prefers the vertical step
                                        // toward targetY and falls back to moving right.
                                        boolean[] dirs = scanDirections();
                                        py = posY >> 10;
                                        if (py < targetY) {
                                            if (dirs[3]) {
                                                moveDown();
                                            } else if (dirs[4]) {
                                                moveUp();
                                            } else if (dirs[2]) {
                                                moveRight();
                                            }
                                        } else if (dirs[4]) {
                                            moveUp();
                                        } else if (dirs[3]) {
                                            moveDown();
                                        } else if (dirs[2]) {
                                            moveRight();
                                        }
                                        break;
                                    case 2:
                                        // Same as mode 1 except the fallback moves left.
                                        dirs = scanDirections();
                                        py = posY >> 10;
                                        if (py < targetY) {
                                            if (dirs[3]) {
                                                moveDown();
                                            } else if (dirs[4]) {
                                                moveUp();
                                            } else if (dirs[1]) {
                                                moveLeft();
                                            }
                                        } else if (dirs[4]) {
                                            moveUp();
                                        } else if (dirs[3]) {
                                            moveDown();
                                        } else if (dirs[1]) {
                                            moveLeft();
                                        }
                                        break;
                                    case 3:
                                        dirs = scanDirections();
                                        int px = posX >> 10;
                                        py = posY >> 10;
                                        // When py is less than targetY, mode 3 first closes in on
                                        // targetX. If it is already in that column or the way is
                                        // shut, it picks left, right or up at random, even when
                                        // that way is closed.
                                        if (py < targetY) {
                                            if (px < targetX && dirs[2]) {
                                                moveRight();
                                            } else if (px > targetX && dirs[1]) {
                                                moveLeft();
                                            } else {
                                                roll = GameUtil.randomInt(3);
                                                switch (roll) {
                                                    case 0:
                                                        moveLeft();
                                                        break;
                                                    case 1:
                                                        moveRight();
                                                        break;
                                                    case 2:
                                                        moveUp();
                                                        break;
                                                }
                                            }
                                        } else if (dirs[4]) {
                                            moveUp();
                                        } else if (px < targetX && dirs[2]) {
                                            moveRight();
                                        } else if (px > targetX && dirs[1]) {
                                            moveLeft();
                                        } else {
                                            switch (roll = GameUtil.randomInt(2)) {
                                                case 0:
                                                    moveLeft();
                                                    break;
                                                case 1:
                                                    moveRight();
                                                    break;
                                            }
                                        }
                                        break;
                                    case 4:
                                        // When py is less than targetY, mode 4 moves down if it
                                        // can, otherwise it closes in on targetX. On the other
                                        // side of the target row it only moves sideways, with down
                                        // as one of three random fallbacks.
                                        dirs = scanDirections();
                                        px = posX >> 10;
                                        py = posY >> 10;
                                        if (py < targetY) {
                                            if (!dirs[3]) {
                                                if (px < targetX && dirs[2]) {
                                                    moveRight();
                                                } else if (px > targetX && dirs[1]) {
                                                    moveLeft();
                                                } else {
                                                    switch (roll = GameUtil.randomInt(2)) {
                                                        case 0:
                                                            moveLeft();
                                                            break;
                                                        case 1:
                                                            moveRight();
                                                            break;
                                                    }
                                                }
                                            } else {
                                                moveDown();
                                            }
                                        } else if (px < targetX && dirs[2]) {
                                            moveRight();
                                        } else if (px > targetX && dirs[1]) {
                                            moveLeft();
                                        } else {
                                            switch (roll = GameUtil.randomInt(3)) {
                                                case 0:
                                                    moveLeft();
                                                    break;
                                                case 1:
                                                    moveRight();
                                                    break;
                                                case 2:
                                                    moveDown();
                                                    break;
                                            }
                                        }
                                        break;
                                }
                                break;
                        }
                        break;

                    case 2: // fall through
                    case 3:
                        switch (tactic) {
                            case 0:
                                // The range only changes how often the roll lands under 4, so
                                // tactic 1 with range 8 acts more often than tactic 0 with range
                                // 12.
                                chaseOrAttack(12);
                                break;
                            case 1:
                                chaseOrAttack(8);
                                break;
                        }
                        // subTactic 0 re-steers on a roll under 6 from randomInt(100) and
                        // subTactic 1 on the shotTimer count. Any other units digit never
                        // re-steers.
                        switch (subTactic) {
                            case 0:
                                if (GameUtil.randomInt(100) < 6) {
                                    updateState2();
                                    lastActionTime = System.currentTimeMillis();
                                }
                                break;
                            case 1:
                                if (++shotTimer > 100) {
                                    shotTimer = 0;
                                    updateState2();
                                    lastActionTime = System.currentTimeMillis();
                                }
                                break;
                        }
                        // A timed shot is attempted on every tick of the chase path, on top of any
                        // aligned shot chaseOrAttack made.
                        fireTimed();
                        break;
                }
            }
        } else if (state != 5 && state != 6) {
            // Stops the enemy while the player is stunned or magnetActive. A stunned player still
            // draws timed shots, but with magnetActive the enemy only waits.
            applyMoveFlags(flags);
            state = 2;
            if (g.stunned) {
                fireTimed();
                return;
            }
        }
    }

    /**
     * Fires when strictly more than actionInterval has passed: with an interval of 800 and the
     * last shot at 1000, a time of 1801 fires but 1800 does not.
     */
    private void fireTimed() {
        if (System.currentTimeMillis() - lastActionTime > actionInterval) {
            fire();
            lastActionTime = System.currentTimeMillis();
        }
    }

    /**
     * Same test as fireTimed with no side effect; callers fire and update lastActionTime
     * themselves.
     */
    private boolean isCooldownOver() {
        if (System.currentTimeMillis() - lastActionTime > actionInterval) {
            return true;
        }
        return false;
    }

    /**
     * Shots spawn 12 px ahead (12288 = 12 << 10), and projectileSpeed() is used as the bullet speed
     * component. Kind 6 fires four bullets: at 12 and 24 px ahead, each 6 px (6144) either side of
     * centre. Kinds other than 1, 2, 3, 4 and 6 fire nothing.
     */
    private void fire() {
        // The value is used as the bullet's velocity on the shot axis, negated for left and upward
        // shots.
        int dmg = projectileSpeed();
        switch (type) {
            default:
                return;
            case 1: // fall through
            case 2:
                // Horizontal shots use facingLeft for the x sign. Vertical enemies treat
                // facingLeft as facing down, which matches turnTowardPlayer's choice of moveDown.
                if (!vertical) {
                    if (facingLeft) {
                        Projectile.spawn(11, 0, posX - 12288, posY, -dmg, 0, false);
                    } else {
                        Projectile.spawn(11, 0, posX + 12288, posY, dmg, 0, false);
                    }
                } else if (facingLeft) {
                    Projectile.spawn(11, 0, posX, posY + 12288, 0, dmg, false);
                } else {
                    Projectile.spawn(11, 0, posX, posY - 12288, 0, -dmg, false);
                }
                break;
            case 3:
                spawnBullet(0, posX, posY);
                break;
            case 4:
                // Kind 4 uses the same offsets and speeds as kinds 1 and 2 but passes a different
                // second argument for each of the four directions.
                if (!vertical) {
                    if (facingLeft) {
                        Projectile.spawn(11, -2147483647, posX - 12288, posY, -dmg, 0, false);
                    } else {
                        Projectile.spawn(11, 1, posX + 12288, posY, dmg, 0, false);
                    }
                } else if (facingLeft) {
                    Projectile.spawn(11, 0x40000002, posX, posY + 12288, 0, dmg, false);
                } else {
                    Projectile.spawn(11, 2, posX, posY - 12288, 0, -dmg, false);
                }
                break;
            case 6:
                // Kind 6 places two rows of two bullets, 12 and 24 px ahead on the firing axis,
                // each 6 px off centre across it.
                if (!vertical) {
                    if (facingLeft) {
                        Projectile.spawn(11, 0, posX - 12288, posY - 6144, -dmg, 0, false);
                        Projectile.spawn(11, 0, posX - 12288, posY + 6144, -dmg, 0, false);
                        Projectile.spawn(11, 0, posX - 24576, posY - 6144, -dmg, 0, false);
                        Projectile.spawn(11, 0, posX - 24576, posY + 6144, -dmg, 0, false);
                    } else {
                        Projectile.spawn(11, 0, posX + 12288, posY - 6144, dmg, 0, false);
                        Projectile.spawn(11, 0, posX + 12288, posY + 6144, dmg, 0, false);
                        Projectile.spawn(11, 0, posX + 24576, posY - 6144, dmg, 0, false);
                        Projectile.spawn(11, 0, posX + 24576, posY + 6144, dmg, 0, false);
                    }
                } else if (facingLeft) {
                    Projectile.spawn(11, 0, posX - 6144, posY + 12288, 0, dmg, false);
                    Projectile.spawn(11, 0, posX + 6144, posY + 12288, 0, dmg, false);
                    Projectile.spawn(11, 0, posX - 6144, posY + 24576, 0, dmg, false);
                    Projectile.spawn(11, 0, posX + 6144, posY + 24576, 0, dmg, false);
                } else {
                    Projectile.spawn(11, 0, posX - 6144, posY - 12288, 0, -dmg, false);
                    Projectile.spawn(11, 0, posX + 6144, posY - 12288, 0, -dmg, false);
                    Projectile.spawn(11, 0, posX - 6144, posY - 24576, 0, -dmg, false);
                    Projectile.spawn(11, 0, posX + 6144, posY - 24576, 0, -dmg, false);
                }
            break;
        }
    }

    /**
     * Checks the column window first, targetX plus or minus twice halfWidth with exclusive bounds:
     * with halfWidth 8 and targetX 100 it is px 85 to 115. Only when the enemy is not in that
     * column does it check the row window. The local minY and maxY hide the band fields.
     */
    private void chaseOrAttack(int chanceRange) {
        boolean[] dirs = scanDirections();
        int px = posX >> 10;
        int py = posY >> 10;
        int minX = targetX - (halfWidth << 1);
        int maxX = targetX + (halfWidth << 1);
        int minY = targetY - (halfHeight << 1);
        int maxY = targetY + (halfHeight << 1);
        int roll;
        moveCounter++;
        // In the column, a vertical enemy facing the target fires, and a horizontal one turns
        // vertically toward targetY if that way is open.
        if (px > minX && px < maxX) {
            if ((roll = GameUtil.randomInt(chanceRange)) < 4) {
                if (vertical) {
                    if ((py < targetY && facingLeft || py > targetY && !facingLeft) && moveCounter > 15) {
                        fire();
                        lastActionTime = System.currentTimeMillis();
                        moveCounter = 0;
                    }
                } else if (py < targetY && dirs[3]) {
                    moveDown();
                } else if (py > targetY && dirs[4]) {
                    moveUp();
                }
            }
            return;
        }
        // In the row, the roles swap: a vertical enemy turns sideways toward targetX, and a
        // horizontal one facing the target fires. Outside both windows only moveCounter changes.
        if (py > minY && py < maxY) {
            if ((roll = GameUtil.randomInt(chanceRange)) < 4) {
                if (vertical) {
                    if (px < targetX && dirs[2]) {
                        moveRight();
                    } else if (px > targetX && dirs[1]) {
                        moveLeft();
                    }
                } else if ((px < targetX && !facingLeft || px > targetX && facingLeft) && moveCounter > 15) {
                    fire();
                    lastActionTime = System.currentTimeMillis();
                    moveCounter = 0;
                }
            }
            return;
        }
    }

    /**
     * Turns across the current axis: a vertical enemy steps sideways toward targetX, and a
     * horizontal one steps vertically, down first when py is less than targetY and up first
     * otherwise. It does nothing when the chosen ways are shut.
     */
    private void updateState2() {
        boolean[] dirs = scanDirections();
        int px = posX >> 10;
        int py = posY >> 10;
        if (py < targetY) {
            if (vertical) {
                if (px < targetX && dirs[2]) {
                    moveRight();
                } else if (px > targetX && dirs[1]) {
                    moveLeft();
                }
            } else if (dirs[3]) {
                moveDown();
            } else if (dirs[4]) {
                moveUp();
            }
        } else if (vertical) {
            if (px < targetX && dirs[2]) {
                moveRight();
            } else if (px > targetX && dirs[1]) {
                moveLeft();
            }
        } else if (dirs[4]) {
            moveUp();
        } else if (dirs[3]) {
            moveDown();
        }
    }

    /**
     * Cycles through four states: 0 waits after a shot, 1 counts down idleTimer and then shoots on
     * a roll under 40 if cooled down, 2 picks a stance, and 3 picks a move. Any other state resets
     * to 1 with idleTimer 0, so the next call decides at once.
     */
    private void updateState() {
        switch (state) {
            case 0:
                if (--waitTimer < 0) {
                    state = 3;
                }
                break;
            case 1:
                if (--idleTimer < 0) {
                    int roll = GameUtil.randomInt(100);
                    if (roll < 40 && isCooldownOver()) {
                        waitTimer = 10;
                        fire();
                        lastActionTime = System.currentTimeMillis();
                        state = 0;
                    } else {
                        state = 3;
                    }
                }
                break;
            case 2:
                int roll = GameUtil.randomInt(100);
                int py = posY >> 10;
                // Rolls 0 to 39 and 80 to 99 both stop vertically, but they choose halt or
                // haltAlternate in opposite ways relative to the target row. Rolls 40 to 79 stop
                // horizontally with one of two action codes.
                if (roll < 40) {
                    if (py >= targetY) {
                        halt();
                    } else {
                        haltAlternate();
                    }
                } else if (roll < 60) {
                    setVertical(false);
                    nextVelX = 0;
                    nextVelY = 0;
                    setAction(Integer.MIN_VALUE);
                } else if (roll < 80) {
                    setVertical(false);
                    nextVelX = 0;
                    nextVelY = 0;
                    setAction(0);
                } else if (py < targetY) {
                    halt();
                } else {
                    haltAlternate();
                }
                // Every stance is held for the idleTimer countdown in state 1, which is four calls
                // from 3 until it goes below zero.
                idleTimer = 3;
                state = 1;
                break;
            case 3:
                // A roll under 40 keeps going along the current facing. Otherwise rolls under 40
                // move vertically, with the direction set by the target row, 40 to 59 move left,
                // 60 to 79 move right, and the rest move vertically in the other direction.
                if ((roll = GameUtil.randomInt(100)) < 40) {
                    turnTowardPlayer();
                } else {
                    roll = GameUtil.randomInt(100);
                    py = posY >> 10;
                    if (roll < 40) {
                        if (py >= targetY) {
                            moveUp();
                        } else {
                            moveDown();
                        }
                    } else if( roll < 60 ) {
                        moveLeft();
                    } else if( roll < 80 ) {
                        moveRight();
                    } else if( py < targetY ) {
                        moveUp();
                    } else {
                        moveDown();
                    }
                }
                lastActionTime = System.currentTimeMillis();
                break;
            default:
                state = 1;
                idleTimer = 0;
        }
    }

    private boolean[] scanDirections() {
        // The can-move probes read velX and velY and may change position or velocity, so all six
        // values are saved here and restored afterward.
        int savedVX = velX, savedVY = velY, savedNX = nextVelX, savedNY = nextVelY;
        int savedPX = posX, savedPY = posY;
        boolean[] result = new boolean[5];
        // Each axis is probed with a 10 px step (10240 is 10 shifted left by 10).
        velX = -10240;
        velY = 0;
        result[1] = canMoveLeft();
        velX = 10240;
        velY = 0;
        result[2] = canMoveRight();
        velX = 0;
        velY = -10240;
        result[4] = canMoveUp();
        velX = 0;
        velY = 10240;
        result[3] = canMoveDown();
        velX = savedVX;
        velY = savedVY;
        nextVelX = savedNX;
        nextVelY = savedNY;
        posX = savedPX;
        posY = savedPY;
        // The probe results are inverted, so callers move only toward entries where the probe
        // returned false. Index 0 is never set and stays false.
        result[1] = !result[1];
        result[2] = !result[2];
        result[4] = !result[4];
        result[3] = !result[3];
        return result;
    }

    /**
     * Stops the enemy and sets an action whose low bit is 1 when vertical, combined with the given
     * flags.
     */
    private void applyMoveFlags(int flags) {
        nextVelX = 0;
        nextVelY = 0;
        if (vertical) {
            setAction(1 | flags);
        } else {
            setAction(0 | flags);
        }
    }

    /**
     * Moves along the current facing rather than toward a position. A vertical facingLeft counts
     * as down, the same rule fire uses.
     */
    private void turnTowardPlayer() {
        if (vertical) {
            if (facingLeft) {
                moveDown();
            } else {
                moveUp();
            }
        } else if (facingLeft) {
            moveLeft();
        } else {
            moveRight();
        }
    }

    /**
     * Both stop vertically and differ only in the action code, which the stance choice in
     * updateState picks by target row.
     */
    private void halt() {
        setVertical(true);
        nextVelX = 0;
        nextVelY = 0;
        setAction(1);
    }

    private void haltAlternate() {
        setVertical(true);
        nextVelX = 0;
        nextVelY = 0;
        setAction(0x40000001);
    }

    /**
     * setDirection is skipped when (action | flags) already holds the code, so repeated calls only refresh
     * velocity. startFlankLeft/Right and spawnAt reuse these codes with the matching speed sign.
     */
    private void moveLeft() {
        // Clearing lastVelX and lastVelY along with the cross-axis speed makes the turn start
        // fresh on the new axis.
        setVertical(false);
        nextVelY = 0;
        lastVelY = 0;
        lastVelX = 0;
        if ((action | flags) != -2147483646) {
            setAction(-2147483646);
        }
        nextVelX = -speed;
    }

    private void moveRight() {
        setVertical(false);
        nextVelY = 0;
        lastVelY = 0;
        lastVelX = 0;
        if ((action | flags) != 2) {
            setAction(2);
        }
        nextVelX = speed;
    }

    private void moveUp() {
        setVertical(true);
        nextVelX = 0;
        lastVelY = 0;
        lastVelX = 0;
        if ((action | flags) != 3) {
            setAction(3);
        }
        nextVelY = -speed;
    }

    private void moveDown() {
        setVertical(true);
        nextVelX = 0;
        lastVelY = 0;
        lastVelX = 0;
        if ((action | flags) != 0x4000_0003) {
            setAction(0x4000_0003);
        }
        nextVelY = speed;
    }

    public final void paint(Graphics g, Actor parent) {
        // prevX and prevY are the last drawn position and posX and posY the new one, both
        // converted to pixels.
        int px = prevX >> 10;
        int py = prevY >> 10;
        int cx = posX >> 10;
        int cy = posY >> 10;
        // Draws only on the first frame or after a move: with prev and current both at (50,40) on
        // a later frame, nothing is drawn. A dead enemy is never drawn.
        if (++frameCount < 2 || px != cx || py != cy) {
            if (hp <= 0) {
                return;
            }
            Player s;
            (s = (Player) stage.getPlayer()).drawMarker(1, px, py, cx, cy);
        }
    }

    protected final void startFlankLeft() {
        // On stage 0 this reverses the enemy to move right. Elsewhere it stops it, sets mode 1 and
        // enters state 2.
        if (GameScreen2.stageIndex == 0) {
            setAction(2);
            nextVelX = speed;
        } else {
            mode = 1;
            state = 2;
            applyMoveFlags(flags);
        }
    }

    protected final void startFlankRight() {
        // Mirror of startFlankLeft: stage 0 reverses to move left, and other stages stop with mode
        // 2.
        if (GameScreen2.stageIndex == 0) {
            setAction(-2147483646);
            nextVelX = -speed;
        } else {
            mode = 2;
            state = 2;
            applyMoveFlags(flags);
        }
    }

    /**
     * Vertical flanks ignore the stage index and always stop the enemy in state 2 with mode 3 or
     * 4.
     */
    protected final void startFlankUp() {
        mode = 3;
        state = 2;
        applyMoveFlags(flags);
    }

    protected final void startFlankDown() {
        mode = 4;
        state = 2;
        applyMoveFlags(flags);
    }

    protected final boolean canTarget(int key) {
        if (key == 10) {
            key = 10;
        }
        // Returns true for exactly these seven keys.
        if (key == 1 || key == 2 || key == 6 || key == 5 || key == 4 || key == 9 || key == 10) {
            return true;
        }
        return false;
    }

    /**
     * Only type 8 actors do damage. Kind 4 loses getPhase() per hit and survives with a burst
     * while hp stays above zero. Other kinds die on one hit. Returns false with no overlap, when
     * already dead, or for any other attacker type.
     */
    protected final boolean checkHit(Actor other) {
        if (!intersects(other)) {
            return false;
        }
        if (hp <= 0) {
            return false;
        }
        boolean willDie = false;
        if (other.type == 8) {
            if (type == 4) {
                hp -= Player.getPhase();
                if (hp <= 0) {
                    willDie = true;
                } else {
                    // A surviving kind 4 spawns actor kind 1 at the position it will reach next
                    // step and reports the hit without scoring.
                    spawnActor(1, posX + velX, posY + velY, false);
                    return true;
                }
            } else {
                willDie = true;
            }
        }
        if (willDie) {
            release();
            eraseAtPrev();
            // Only effect codes below 17 drop an item at the death spot.
            if (effect < 0x11) {
                dropItem(effect, posX, posY);
            }
            Player g;
            (g = (Player) stage.getPlayer()).addScore(100);
            // One effect per value from 0 to n, so n + 1 in all; each is kind 2 on a roll of 0
            // from randomInt(4) and kind 0 otherwise.
            int n = GameUtil.randomInt(3);
            for (int i = 0; i <= n; i++) {
                if (GameUtil.randomInt(4) == 0) {
                    spawnFx(2, posX, posY);
                } else {
                    spawnFx(0, posX, posY);
                }
            }
            // Death also spawns actor kind 0 at the next-step position, then flashes the score and
            // reports the kill to the stage.
            spawnActor(0, posX + velX, posY + velY, false);
            g.flashScore();
            stage.onEnemyKilled();
            return true;
        }
        return false;
    }

    private void eraseAtPrev() {
        // Passing -1, -1 as the new position makes drawMarker clear the old spot without drawing a
        // new one.
        int cx = prevX >> 10;
        int cy = prevY >> 10;
        Player s;
        (s = (Player) stage.getPlayer()).drawMarker(1, cx, cy, -1, -1);
    }

    /**
     * Arguments are in the order y, then x. The entry direction comes from the box edge that is
     * most out of the map: if left or top is at or past zero, the more negative one wins. For
     * example, cx 4, cy 100 and halfWidth 8 give left -4 and top 92, so the enemy moves right with
     * moveDir 1. A box fully inside keeps the previous moveDir.
     */
    public final void spawnAt(int unused, int cy, int cx, int eff, int param) {
        loadTimings();
        int dir = 0;
        int left = cx - halfWidth;
        int right = cx + halfWidth;
        int top = cy - halfHeight;
        int bottom = cy + halfHeight;
        int maxX = map.getWidth();
        int maxY = map.getHeight();
        if (left <= 0 || top <= 0) {
            if (left < top) {
                dir = 2;
                moveDir = 1;
            } else {
                dir = 0x40000003;
                moveDir = 2;
            }
        } else if (right >= maxX || bottom >= maxY) {
            // On the far edges the larger overshoot wins: right past the width by more than bottom
            // past the height means move left, and otherwise move up.
            if (right - maxX > bottom - maxY) {
                dir = -2147483646;
                moveDir = 3;
            } else {
                dir = 3;
                moveDir = 4;
            }
        }
        // Pixel coordinates are turned back into fixed-point positions with 10 fractional bits.
        int x = cx << 10;
        int y = cy << 10;
        effect = eff;
        lastActionTime = System.currentTimeMillis();
        resetMove();
        posX = x;
        posY = y;
        nextVelX = 0;
        nextVelY = 0;
        setAction(dir);
        if (GameStage.actors[1] != null) {
            targetX = GameStage.actors[1].posX >> 10;
            targetY = GameStage.actors[1].posY >> 10;
        } else {
            targetX = -1;
            targetY = -1;
        }
        // Without a positive target the band fields keep their previous values.
        if (targetX > 0 && targetY > 0) {
            minY = targetY - 100;
            maxY = targetY + 100;
        }
        moveCounter = 0;
        shotTimer = 0;
        // For example, parameter 12 gives tactic 1 and subTactic 2; subTactic 2 has no case in
        // tick, so it never re-steers.
        tactic = param / 10;
        subTactic = param % 10;
        mode = 1;
        // The enemy starts in the entry drive with mode 1, and the move below sets its first
        // velocity so it does not wait one tick.
        state = 5;
        frameCount = 0;
        switch (moveDir) {
            default:
                break;
            case 1:
                moveRight();
                break;
            case 2:
                moveDown();
                break;
            case 3:
                moveLeft();
                break;
            case 4:
                moveUp();
                break;
        }
        frameCount = 0;
    }

    /**
     * Events 0 to 3 map to modes 1 to 4, and the enemy stops. A state 5 enemy turns through state
     * 6 and then re-enters, a state 6 enemy keeps its state, and any other state starts the state
     * 7 retreat. A blocked enemy keeps its old retreatTimer and shot timer.
     */
    protected final void onAction(int event) {
        switch (event) {
            default:
                break;
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 2;
                break;
            case 2:
                mode = 3;
                break;
            case 3:
                mode = 4;
                break;
        }
        applyMoveFlags(flags);
        if (state == 5) {
            state = 6;
        } else if (state != 6) {
            if (!blocked) {
                retreatTimer = 5;
                lastActionTime = System.currentTimeMillis();
            }
            state = 7;
        }
    }
}
