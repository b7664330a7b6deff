/*
 * Simulates one racer each frame and draws the race HUD. update() moves the racer by its velocity
 * and snaps it to moving platforms; think() runs an integer state machine from one key code per
 * frame, which comes from the engine for the player and from aiKey for computer racers. setState
 * records previousState, picks the animation code and, for many states, sets velocities, so most
 * transitions go through it. Positions, velocities and energy are fixed point with 10 fractional
 * bits (1024 per pixel). Each racer walks a chain of waypoint records in the scene's tile data
 * through currentIndex, nextIndex and advanceIndex; computer racers act on the commands stored
 * there, and paint() turns currentIndex into progress-bar markers.
 */
package com.obvilio.actor;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.util.ByteReader;

import javax.microedition.lcdui.Graphics;

/** A racer driven by the player or by the AI, with boost energy, jumps, vehicles and the race HUD. */
public final class Player2
        extends Sprite {

    /**
     * Wall-clock milliseconds of the last boost start, drain or release; think() also passes it
     * (cast to int) to isTimeDropped so boost drains line up with the boost's own second boundary.
     */
    private long lastBoostTime;
    /**
     * Waypoint last reached; paint() reads its byte 5 to place this racer on the progress bar.
     */
    private int currentIndex;
    /**
     * Waypoint being headed for; -1 once advanceIndex finds no successor, which stops waypoint
     * handling in think().
     */
    private int nextIndex;
    /**
     * State held before the last change, whether made through setState or by direct assignment.
     */
    private int previousState;
    /**
     * Current state number; 35 is entered through finish() and 36 when timeLeft runs out, and
     * think() skips the clock in both.
     */
    private int state;
    /**
     * When false, think() returns before the common key switch, and most states ignore keys.
     */
    private boolean active;
    /**
     * Sum of abs(velX) while in state 1; setState(1) clears it, and once it passes 32768 (32 px)
     * frame 6 gives way to frame 7.
     */
    private int stepDistance;
    /**
     * Countdown in ticks shown by the HUD bar; set to 15 for stalls, 20 for boosts and 45 by
     * resetPosition.
     */
    private int actionTimer;
    /**
     * Five slots; saveState writes slots 0 to 3 with the frame index, velX, state and
     * previousState, and restoreState reads them back on landing.
     */
    private int[] savedState;
    /**
     * Actor index of the FlyEnemy being ridden; -1 when none, and every check in this class tests
     * for a value above zero.
     */
    private int vehicleId = -1;
    /**
     * Ticks left after a direction press in state 27; while above zero, landings keep the racer
     * running instead of stopping.
     */
    private int jumpCooldown = 0;
    /**
     * Ticks left after startHitCooldown; while above zero, a direction change ends in a stall.
     */
    private int hitCooldown = 0;
    /**
     * 0 by default, 1 after resetPosition or startHitCooldown (allows an instant reversal in
     * pressLeft), 2 after a timed press in state 27.
     */
    private int pressMode;
    /**
     * Ticks a state-25 stun lasts on the ground, computed by setState(25) as 40960 / abs(velX).
     */
    private int fallTimer;
    /**
     * Boost energy in fixed point; one boost segment is 20480 (20 units shifted by 10).
     */
    private int energy;
    /**
     * 61440 is three boost segments; loadData raises it per racer type for the player.
     */
    private int maxEnergy = 61440;
    private int gauge;
    private int maxGauge = 50;
    /**
     * True between a boost start and the release of key 64 or running out of energy.
     */
    private boolean boosting;
    /**
     * Remaining race time in milliseconds; 200000 gives the player 200 seconds.
     */
    private int timeLeft;
    /**
     * Set once the clock crosses 10 seconds, after which each further whole second is reported to
     * the scene.
     */
    private boolean timeWarned;
    /**
     * timeLeft as it stood at the end of the previous think(), used to detect whole-second
     * crossings.
     */
    private int prevTimeLeft;
    /**
     * Counts up each think() only after being made nonzero; loadData clears it.
     */
    private int waitTicksA;
    private int waitTicksB;
    /**
     * True only for the actor at scene index 0.
     */
    private boolean isPlayer;
    /**
     * Step and tick counter of the time-over sequence run by updateTimeOver.
     */
    private int introStep = 0;
    private int introTimer = 0;
    /**
     * Step and tick counter of the finish sequence run by updateFinish.
     */
    private int endStep = 0;
    private int endTimer = 0;
    private int animFrame;
    /**
     * 1 makes a computer racer hold key 16 and 2 makes it press the key named by its waypoint,
     * each for animTimer ticks.
     */
    private int animState;
    private int animTimer;
    /**
     * Ticks spent in state 33; key 16 takes 20 off it.
     */
    private int deathTimer;
    /**
     * Climb progress in state 28, growing 12288 per tick.
     */
    private int dropDistance;
    private boolean showTimer;
    /**
     * Starting value of the current actionTimer countdown, the denominator of the HUD bar.
     */
    private int maxActionTimer;
    /**
     * Frame counter whose parity alternates the timer bar colours.
     */
    private int frameTick;
    /**
     * Horizontal distance covered since startFlying, in fixed point.
     */
    private int flyDistance = 0;
    private boolean flying;
    /**
     * Frame counter for the blinking progress marker.
     */
    private int blinkTick;
    private boolean landed;
    /**
     * Actor index this racer is attached to in states 30 and 33; -1 when none.
     */
    private int targetId;
    /**
     * Key code a computer racer uses in place of the engine's key; cleared and recomputed in each
     * think().
     */
    private int aiKey = 0;
    /**
     * This actor's index in the scene; 0 marks the player, and a computer racer at index n follows
     * branch n-1 where a waypoint forks.
     */
    private int levelType;

    public Player2(int typeId, GameCanvas canvas) {
        super(typeId, canvas);
    }

    /**
     * Moves the racer one frame: applies acceleration, resolves floor, ceiling and wall results,
     * then platform contacts, and finally adds the step to the position.
     */
    public final void update() {
        advanceFrame();
        // A positive tick makes canBeHurt() return false, so onHit's tick of 40 gives 40 frames of
        // immunity.
        if (tick > 0) {
            tick--;
        }
        clearBlocks();
        // The step uses velocity from before this frame's acceleration, so a change to accelX or
        // accelY shows in movement one frame later.
        stepX = velX;
        stepY = velY;
        velX += accelX;
        // Clamping only applies in the direction of acceleration; for example accelX 2048 with
        // velX 6144 and maxVelX 7168 gives 8192, clamped to 7168.
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }
        velY += accelY;
        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }
        // settle() is tried first; only when it returns false is bumpCeiling() tried, and the
        // third branch runs only when neither matched.
        if (settle()) {
            onFloorLogic();
        } else if (bumpCeiling()) {
            // In state 23, frames 25 and 26 stop vertical motion and frame 13 drops at 18 px per
            // tick; every other state switches to 13.
            if (this.wasFalling && !this.fired) {
                switch (this.state) {
                    case 23:
                        int curAnim;
                        if ((curAnim = this.getFrameIndex()) == 25 || curAnim == 26) {
                            this.setCode(0);
                            this.velY = 0;
                        } else if (curAnim == 13) {
                            this.velY = 18432;
                        }
                        break;
                    default:
                        // State is assigned directly instead of through setState, so code 15 is
                        // shown instead of the code 13 that setState(13) would pick.
                        this.previousState = this.state;
                        this.state = 13;
                        this.setCode(15);
                        break;
                }
            }
        } else {
            // && binds tighter than ||, so this reads wasFalling || (prevFired && !fired): leaving
            // a platform counts as well.
            if (this.wasFalling || this.prevFired && !this.fired) {
                switch (this.state) {
                    case 1:
                        // Saving first lets restoreState resume the same run frame and speed when
                        // the racer lands.
                        this.saveState();
                        this.previousState = this.state;
                        this.state = 13;
                        this.setCode(15);
                        break;
                    default:
                        break;
                }
            }
        }
        int key1;
        // Result 1 concerns the vehicle and result 2 makes the racer cling: motion stops and state
        // 23 begins.
        if ((key1 = checkLeftWall()) == 1) {
            if (state == 29 && this.vehicleId > 0) {
                FlyEnemy flyEnemy;
                (flyEnemy = (FlyEnemy) Scene.actorAt(this.vehicleId)).spawnCloud();
                this.detachRider();
            } else if (state == 29) {
                System.out.println("\u4F60\u6ca1\u6709\u5750\u5728\u98DE\u6BEF\u4E0A");
            }
        } else if (key1 == 2) {
            // Cling unless already in 23, 24 or 36; in state 23 a re-cling only happens on frame
            // 13 while facing left.
            if (state != 23 && this.state != 24 && this.state != 36 || this.getFrameIndex() == 13 && !this.forward) {
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                this.setState(23);
                this.active = true;
            }
        }
        int key2;
        if ((key2 = checkRightWall()) == 1) {
            if (state == 29 && this.vehicleId > 0) {
                // boardVehicle releases the vehicle and enters state 27, which the next lines
                // override with state 13 and code 15.
                this.boardVehicle();
                this.previousState = this.state;
                this.state = 13;
                this.setCode(15);
            } else if (state == 29) {
                System.out.println("\u4F60\u6ca1\u6709\u5750\u5728\u98DE\u6BEF\u4E0A");
            }
        } else if (key2 == 2) {
            // Mirror of the left-wall test: re-cling from state 23 needs frame 13 while facing
            // right.
            if (state != 23 && this.state != 24 && this.state != 36 || this.getFrameIndex() == 13 && this.forward) {
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                this.setState(23);
                this.active = true;
            }
        }
        // fired is cleared here so that the platform loop below sets it only when the racer stands
        // on a platform this frame; prevFired keeps last frame's value for the test above.
        prevFired = this.fired;
        this.fired = false;
        // Land on or push against moving platforms
        for (int i = 0; i < this.flatCount; i++) {
            Sprite other = this.flatActors[i];
            // Each entry of flatActors is cast to GenieSprite for its box and velocity.
            GenieSprite obs = (GenieSprite) other;
            int bPx = obs.posX >> 10;
            int bPy = obs.posY >> 10;
            int bTop = bPy + obs.boxTop;
            int bLeft = bPx + obs.boxLeft;
            int bRight = bPx + obs.boxRight;
            int pPx = this.posX >> 10;
            int pPy = this.posY >> 10;
            int pBottom = pPy + this.boxBottom;
            // The tolerance is at least 2 px so slow racers and platforms still snap instead of
            // sliding past by a pixel.
            int absVy = Math.max(Math.abs(this.velY >> 10), 2);
            int absVx = Math.max(Math.abs(this.velX >> 10), 2);
            // Landing on top needs the feet within tolerance of the platform top and this frame's
            // step reaching it.
            if (Math.abs(pBottom - bTop) <= absVy && (this.posY + this.stepY >> 10) + this.boxBottom >= bTop) {
                // Step that puts the feet exactly on the top; for bTop 100, posY 90 px and
                // boxBottom 8 px, dy is 102400 − (92160 + 8192) = 2048, that is 2 px.
                int dy = (bTop << 10) - (this.posY + (this.boxBottom << 10));
                // Snapping is taken when it is no farther than the planned fall, or when the racer
                // is not rising.
                if (dy <= this.stepY || this.velY >= 0) {
                    this.fired = true;
                    this.stepY = dy;
                    // Adding the platform's own velY carries the racer along with a platform
                    // moving vertically.
                    this.stepY += obs.velY;
                    this.velY = 0;
                    this.accelY = 0;
                    this.onFloorLogic();
                }
            } else if (Math.abs(pPx + this.boxRight - bLeft) <= absVx && (this.posX + this.stepX >> 10) + this.boxRight >= bLeft) {
                int dx = (bLeft << 10) - (this.posX + (this.boxRight << 10));
                if (dx < this.stepX) {
                    this.stepX = dx;
                }
            } else if (Math.abs(pPx + this.boxLeft - bRight) <= absVx && (this.posX + this.stepX >> 10) + this.boxLeft <= bRight) {
                int dx = (bRight << 10) - (this.posX + (this.boxLeft << 10));
                if (dx > this.stepX) {
                    this.stepX = dx;
                }
            }
        }
        // The platform list is emptied after use, so contacts must be collected again before the
        // next update.
        this.clearFlat();
        posX += stepX;
        posY += stepY;
    }

    /**
     * Left edge of the frame: centred in states 23 and 35, otherwise offset by a third, or two
     * thirds when hasGroup; for frameW 30 that is 15, 20 or 10.
     */
    public final int getDrawX(int frameW) {
        switch (state) {
            case 23:
            case 35:
                return posX - frameW / 2;
            default:
                if (hasGroup) {
                    return posX - (frameW << 1) / 3;
                }
                return posX - frameW / 3;
        }
    }

    /**
     * Top edge of the frame: for frameH 40 it is posY minus 30 in state 23, 20 in state 35 and 24
     * otherwise.
     */
    public final int getDrawY(int frameH) {
        switch (state) {
            case 23:
                return posY - (frameH * 3) / 4;
            case 35:
                return posY - frameH / 2;
            default:
                return posY - (frameH * 3) / 5;
        }
    }

    /**
     * Unlike loadData, this leaves energy at 0 and does not touch savedState, the waypoint indexes
     * or isPlayer.
     */
    public final void reset() {
        super.reset();
        actionTimer = 0;
        active = true;
        flatActors = new Sprite[4];
        pressMode = 0;
        flying = false;
        setState(0);
        vehicleId = -1;
        gauge = 0;
        energy = 0;
        timeLeft = 200000;
        prevTimeLeft = timeLeft;
        hitCooldown = 0;
        landed = false;
        boosting = false;
        targetId = -1;
    }

    /**
     * Sets up a racer from its level record: clears run state, reads its first waypoint from byte
     * 7, picks an animation set by type, and splits player from computer racer by scene index.
     */
    public final boolean loadData(byte[] data) {
        super.loadData(data);
        active = true;
        actionTimer = 0;
        // The existing array is reused; the -1 fill is followed at once by saveState, which
        // overwrites slots 0 to 3 with current values.
        if (savedState != null) {
            int len = this.savedState.length;
            for (int i = 0; i < len; i++) {
                this.savedState[i] = -1;
            }
        } else {
            this.savedState = new int[5];
        }
        saveState();
        pressMode = 0;
        state = 0;
        hitCooldown = 0;
        vehicleId = -1;
        flying = false;
        flatActors = new Sprite[4];
        timeLeft = 200000;
        prevTimeLeft = timeLeft;
        gauge = 0;
        energy = maxEnergy;
        landed = false;
        waitTicksA = 0;
        waitTicksB = 0;
        boosting = false;
        targetId = -1;
        aiKey = 0;
        endStep = 0;
        currentIndex = 0;
        nextIndex = 1;
        // data[7] is a signed byte; both indexes start there, and the player then moves nextIndex
        // to 1.
        currentIndex = data[7];
        nextIndex = currentIndex;
        showTimer = false;
        // Index 0 in the scene is treated as the player below.
        levelType = Scene.indexOfActor(this);
        switch (type) {
            case 0:
                setAnimFrame(0);
                break;
            case 61:
                setAnimFrame(3);
                break;
            case 62:
                setAnimFrame(1);
                break;
            case 63:
                setAnimFrame(2);
                break;
            default:
                break;
        }
        // Energy capacity by type, in 20480 segments: 61440 is 3, 81920 is 4, 102400 is 5 and
        // 122880 is 6; the bar starts full.
        if (levelType == 0) {
            isPlayer = true;
            nextIndex = 1;
            depth = 10;
            setMoveRight();
            switch (type) {
                case 0:
                    maxEnergy = 61440;
                    break;
                case 60:
                    maxEnergy = 122880;
                    break;
                case 61:
                    maxEnergy = 102400;
                    break;
                case 62:
                    maxEnergy = 61440;
                    break;
                case 63:
                    maxEnergy = 81920;
                    break;
                default:
                    break;
            }
            energy = maxEnergy;
        } else {
            depth = 9;
            isPlayer = false;
            // 200000000 ms is about 55 hours, so a computer racer's clock does not run out in a
            // race.
            timeLeft = 200000000;
        }
        animState = 0;
        animFrame = 0;
        return true;
    }

    /**
     * Runs the racer's logic for one frame in this order: timers and clock, energy regeneration
     * and boost, the per-state switch, the flying slowdown, waypoint following, and finally the
     * common key actions when active.
     */
    public final void think() {
        if (this.actionTimer > 0) {
            --this.actionTimer;
            // Touching down while a countdown runs, outside frame 8 and state 35, puts the racer
            // back into running with the stall frame.
            if ((this.fired || this.falling) && this.getFrameIndex() != 8 && this.state != 35) {
                this.setState(1);
                this.stopTimer();
            }
        }
        if (waitTicksB > 0) {
            ++waitTicksB;
        }
        if (waitTicksA > 0) {
            ++waitTicksA;
        }
        if (hitCooldown > 0) {
            --hitCooldown;
        }
        if (jumpCooldown > 0) {
            --jumpCooldown;
        }
        // The clock is frozen once the racer has finished or timed out.
        if (state != 35 && state != 36) {
            if (timeLeft > 0) {
                timeLeft = (int) (timeLeft - GameMIDlet.elapsedTime());
                if (!timeWarned) {
                    // The warning starts only on the frame that crosses 10000 ms, and
                    // setLoadProgress(0) is called that once.
                    if (timeLeft <= 10000 && prevTimeLeft >= 10000) {
                        timeWarned = true;
                        Scene.setLoadProgress(0);
                    }
                } else {
                    // Each whole second after the warning is reported; prevTimeLeft 9400 and
                    // timeLeft 8900 give 9 and 8, so setLoadProgress(1) is called. The final
                    // second (nowSec 0) is not reported.
                    int prevSec = prevTimeLeft / 1000;
                    int nowSec = timeLeft / 1000;
                    if (nowSec > 0 && nowSec < prevSec) {
                        Scene.setLoadProgress(10 - prevSec);
                    }
                }
            } else {
                // Out of time: the clock is clamped to 0, state 36 starts and input is switched
                // off.
                timeLeft = 0;
                timeWarned = false;
                this.setState(36);
                this.introStep = 0;
                this.velX = 0;
                this.introTimer = 0;
                active = false;
            }
        }
        // True when timeLeft crossed a whole-second boundary since prevTimeLeft, which is only
        // updated further down.
        boolean secondPassed = isTimeDropped(0);
        int keyA = this.screen.getEngine().pollKey();
        if (!this.isPlayer) {
            // aiKey still holds the value computed in the previous think(), since it is recomputed
            // only after the state switch.
            keyA = this.aiKey;
        }
        // Energy regenerates once per second while not boosting
        if (secondPassed && !this.boosting && this.actionTimer == 0 && this.getFrameIndex() != 8) {
            // 3 units is 3072 in fixed point, so refilling one 20480 segment takes seven such
            // seconds.
            this.addEnergy(3);
        }
        // The boost's millisecond offset shifts the second boundary; with an offset of 300,
        // prevTimeLeft 5350 and timeLeft 5290 give 5 and 4, so a drain is due.
        boolean boostTick = isTimeDropped((int) this.lastBoostTime);
        if (boostTick && this.boosting) {
            // Holding key 64 while boosting takes another segment each such second and restarts
            // the second count.
            if (this.active && keyA == 64) {
                this.drainEnergy(20480);
                this.lastBoostTime = System.currentTimeMillis();
            }
        }
        if (this.state != 35) {
            if (this.boosting) {
                // Releasing key 64 ends the boost; while boosting, the timer is held full at 20
                // each frame so the HUD bar stays full.
                if (keyA != 64) {
                    this.boosting = false;
                    this.lastBoostTime = System.currentTimeMillis();
                }
                this.actionTimer = 20;
                this.maxActionTimer = this.actionTimer;
                this.showTimer = true;
            } else if (this.actionTimer > 0 && this.lastBoostTime + 2000L < System.currentTimeMillis() && Math.abs(this.velX) == 7168) {
                this.setState(1);
            }
        }
        // Saved only after both isTimeDropped calls so they compare against last frame's clock.
        this.prevTimeLeft = this.timeLeft;
        switch (this.state) {
            case 0:
                if (!this.active) {
                    this.active = true;
                }
                // An idle racer starts running in the direction it faces.
                if (this.forward) {
                    this.pressRight();
                    break;
                }
                this.pressLeft();
                break;
            case 1: {
                int speed = Math.abs(this.velX);
                this.stepDistance += speed;
                switch (this.getFrameIndex()) {
                    case 6:
                        // At 4096 per tick this takes 9 ticks (36864 > 32768), after which the run
                        // speeds up to 7168.
                        if (this.stepDistance > 32768) {
                            this.stepDistance = 0;
                            this.setCode(7);
                            this.setSpeed(7168);
                        }
                        break;
                    case 7:
                        if (this.velX == 0) {
                            System.out.println("bai chi le ba ");
                            this.setSpeed(7168);
                        }
                        break;
                    case 8: {
                        // The stall frame 8 holds until actionTimer reaches 0, then the fast run
                        // resumes.
                        if (this.actionTimer <= 0) {
                            this.setSpeed(7168);
                            this.setCode(7);
                        }
                        this.active = true;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 13: {
                Sprite s = this;
                switch (this.getFrameIndex()) {
                    case 13:
                        if (s.isFrameEnd()) {
                            s.setCode(14);
                        }
                        break;
                    case 14:
                        // Frame 14 gives way to 15 once the racer descends faster than 1 px per
                        // tick.
                        if (s.velY > 1024) {
                            s.setCode(15);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 16: {
                switch (this.getFrameIndex()) {
                    case 16:
                        if (this.isFrameEnd()) {
                            this.setCode(17);
                        }
                        break;
                    case 17:
                        if (this.isFrameEnd()) {
                            this.setCode(14);
                        }
                        break;
                    case 27:
                        if (this.isFrameEnd()) {
                            this.setCode(14);
                            this.active = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 18: {
                GameEngine engine = this.screen.getEngine();
                int key = engine.pollKey();
                if (!this.isPlayer) {
                    key = this.aiKey;
                }
                if (this.active) {
                    // A key matching the facing (2 when forward, 1 otherwise) leaves the standing
                    // pose; key 16 starts a descent at 10 px per tick.
                    if (key == (this.forward ? 2 : 1)) {
                        this.setState(22);
                        break;
                    }
                    if (key == 16) {
                        this.setState(20);
                        this.velY = 10240;
                    }
                }
                break;
            }
            case 19: {
                if (this.active) {
                    GameEngine engine = this.screen.getEngine();
                    int key = engine.pollKey();
                    if (!this.isPlayer) {
                        key = this.aiKey;
                    }
                    System.out.println(new StringBuffer().append("key : ").append(key).toString());
                    if (key == 16) {
                        this.setState(20);
                        this.velY = 10240;
                    }
                }
                break;
            }
            case 20: {
                GameEngine engine = this.screen.getEngine();
                int key = engine.pollKey();
                if (!this.isPlayer) {
                    key = this.aiKey;
                }
                if (this.active) {
                    if (key == (this.forward ? 2 : 1)) {
                        this.setState(22);
                    }
                    // When frame 5 ends without key 16 held, the racer goes back to the standing
                    // pose of state 18.
                    if (this.isFrameEnd() && key != 16) {
                        this.prepareStand();
                    }
                    break;
                }
                this.active = true;
                break;
            }
            case 21: {
                if (this.isFrameEnd()) {
                    this.resetSpeed();
                    this.active = true;
                }
                break;
            }
            case 22: {
                // At the end of code 4 the racer moves to state 19 with a slow 3 px per tick
                // descent.
                if (this.isFrameEnd()) {
                    this.setState(19);
                    this.velY = 3072;
                }
                break;
            }
            // Clinging to a wall: frames 13 and 25 to 27 keep gravity off, and direction keys flip
            // around or jump away from the wall.
            case 23: {
                GameEngine engine = this.screen.getEngine();
                int key = engine.pollKey();
                if (!this.isPlayer) {
                    key = this.aiKey;
                }
                switch (this.getFrameIndex()) {
                    case 13:
                        if (this.stepY != 0) {
                            this.stepY = 0;
                        }
                        if (this.velY != 0) {
                            this.velY = 0;
                        }
                        if (this.accelY != 0) {
                            this.accelY = 0;
                        }
                        break;
                    case 25:
                        if (this.accelY != 0) {
                            this.accelY = 0;
                        }
                        break;
                    case 26:
                        if (this.active && key != 16) {
                            this.setCode(25);
                            this.velY = -4096;
                        }
                        if (this.accelY != 0) {
                            this.accelY = 0;
                        }
                        break;
                    case 27:
                        if (this.isFrameEnd()) {
                            this.setCode(25);
                            this.velY = -4096;
                            this.active = true;
                        }
                        if (this.stepY != 0) {
                            this.stepY = 0;
                        }
                        if (this.accelY != 0) {
                            this.accelY = 0;
                        }
                        break;
                    default:
                        break;
                }
                int cellW = this.camera.tileWidth;
                int cellH = this.camera.tileHeight;
                if (this.active) {
                    switch (key) {
                        case 1:
                        case 256:
                            if (this.getFrameIndex() != 13) {
                                // Facing left with a left key flips across the wall tile; facing
                                // right with it jumps away to the left.
                                if (!this.forward) {
                                    // Flip to the other side of the wall
                                    int sx = ((this.posX >> 10) + this.boxLeft) / cellW * cellW;
                                    int px = this.posX >> 10;
                                    // Mirrors px about sx, giving 2·sx − px; with cellW 16, px 37
                                    // and boxLeft −5, sx is 32 and the new position is 27 px.
                                    this.posX = px + (sx - px << 1) << 10;
                                    this.forward = true;
                                    this.setCode(25);
                                    this.velY = -4096;
                                } else {
                                    int wallX = ((this.posX >> 10) + this.boxRight) / cellW * cellW;
                                    int wallTop = ((this.posY + this.stepY >> 10) + this.boxTop + 2) / cellH * cellH;
                                    int wallBot = ((this.posY + this.stepY >> 10) + this.boxBottom - 2) / cellH * cellH;
                                    int[] hit = {0};
                                    this.setSolidTypes(groundTypes);
                                    this.scan(wallX, wallTop, wallX, wallBot, 0, cellH, hit);
                                    // The jump away leaves at 7 px per tick horizontally, 3 px
                                    // from the wall and 15 px per tick upward, in state 13.
                                    this.velX = -7168;
                                    this.posX -= 3072;
                                    this.velY = -15360;
                                    this.forward = false;
                                    this.setState(13);
                                }
                            }
                            engine.flush();
                            break;
                        case 2:
                        case 1024:
                            if (this.getFrameIndex() != 13) {
                                if (this.forward) {
                                    // Adding cellW mirrors about the right edge of the tile column
                                    // instead of its left edge.
                                    int sx = ((this.posX >> 10) + this.boxRight) / cellW * cellW + cellW;
                                    int px = this.posX >> 10;
                                    this.posX = px + (sx - px << 1) << 10;
                                    this.forward = false;
                                    this.setCode(25);
                                    this.velY = -4096;
                                } else {
                                    int wallX = ((this.posX >> 10) + this.boxLeft) / cellW * cellW;
                                    int wallTop = ((this.posY + this.stepY >> 10) + this.boxTop + 2) / cellH * cellH;
                                    int wallBot = ((this.posY + this.stepY >> 10) + this.boxBottom - 2) / cellH * cellH;
                                    int[] hit = {0};
                                    this.setSolidTypes(groundTypes);
                                    this.scan(wallX, wallTop, wallX, wallBot, 0, cellH, hit);
                                    this.velX = 7168;
                                    this.posX += 3072;
                                    this.velY = -15360;
                                    this.forward = true;
                                    this.setState(13);
                                }
                            }
                            engine.flush();
                            break;
                        case 4: {
                            int anim1 = this.getFrameIndex();
                            // Key 4 restarts a 4 px per tick climb when sliding down on frame 25
                            // or 26.
                            if (this.velY > 0 && (anim1 == 25 || anim1 == 26)) {
                                this.setCode(25);
                                this.velY = -4096;
                            }
                            break;
                        }
                        case 16:
                            if (this.getFrameIndex() == 25) {
                                this.setCode(26);
                                this.velY = -8192;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // While moving vertically, both columns are tested for rope tiles first; a rope
                // switches to state 24, and if neither rope nor ground tiles are found, vertical
                // motion stops.
                if (this.velY != 0) {
                    cellW = this.camera.tileWidth;
                    cellH = this.camera.tileHeight;
                    int midX = ((this.posX >> 10) + this.boxLeft) / cellW * cellW;
                    int rightX = ((this.posX >> 10) + this.boxRight) / cellW * cellW;
                    int topY = ((this.posY + this.stepY >> 10) + this.boxTop + 2) / cellH * cellH;
                    int botY = ((this.posY + this.stepY >> 10) + this.boxBottom - 2) / cellH * cellH;
                    int[] hit = {0};
                    this.setSolidTypes(ropeTypes);
                    if (!this.scan(midX, topY, midX, botY, 0, cellH, hit)
                            && !this.scan(rightX, topY, rightX, botY, 0, cellH, hit)) {
                        this.setSolidTypes(groundTypes);
                        if (!this.scan(midX, topY, midX, botY, 0, cellH, hit)
                                && !this.scan(rightX, topY, rightX, botY, 0, cellH, hit)) {
                            this.velY = 0;
                            this.accelY = 0;
                        }
                        break;
                    }
                    this.setState(24);
                }
                break;
            }
            // Hanging from a rope: gravity stays off until neither column has a rope tile, then
            // fallAccel returns and the racer goes idle.
            case 24: {
                if (this.accelY != 0) {
                    this.accelY = 0;
                }
                int cellW = this.camera.tileWidth;
                int cellH = this.camera.tileHeight;
                int midX = ((this.posX >> 10) + this.boxLeft) / cellW * cellW;
                int rightX = ((this.posX >> 10) + this.boxRight) / cellW * cellW;
                int topY = ((this.posY + this.stepY >> 10) + this.boxTop + 2) / cellH * cellH;
                int botY = ((this.posY + this.stepY >> 10) + this.boxBottom - 2) / cellH * cellH;
                int[] hit = {0};
                this.setSolidTypes(ropeTypes);
                if (!this.scan(midX, topY, midX, botY, 0, cellH, hit)
                        && !this.scan(rightX, topY, rightX, botY, 0, cellH, hit)) {
                    this.velY = 0;
                    this.accelY = this.fallAccel;
                    this.setState(0);
                }
                break;
            }
            case 25: {
                // The stun timer only counts while the falling-or-fired pair is set; at zero
                // motion stops and frames 5, then 2, play before the racer goes idle and active
                // again.
                if (!this.falling && !this.fired) break;
                if (this.fallTimer > 0) --this.fallTimer;
                if (this.fallTimer != 0) break;
                this.velX = 0;
                this.velY = 0;
                int anim = this.getFrameIndex();
                if (anim == 5) {
                    this.setCode(2);
                    break;
                }
                if (anim != 2 || !this.isFrameEnd()) break;
                this.setState(0);
                this.active = true;
                break;
            }
            case 26: {
                switch (this.getFrameIndex()) {
                    case 14: {
                        GameEngine engine = this.screen.getEngine();
                        int key = engine.pollKey();
                        if (!this.isPlayer) {
                            key = this.aiKey;
                        }
                        // On frame 14 a left or right key turns this bounce into a double jump
                        // through setDirection(9) or setDirection(2).
                        if (key == 256) {
                            this.setDirection(9);
                        } else if (key == 1024) {
                            this.setDirection(2);
                        }
                        engine.flush();
                        break;
                    }
                    case 16:
                        if (this.isFrameEnd()) {
                            this.setCode(17);
                        }
                        break;
                    case 17:
                        if (this.isFrameEnd()) {
                            this.setCode(14);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 27: {
                switch (this.getFrameIndex()) {
                    case 5: {
                        if (!this.active) break;
                        GameEngine engine = this.screen.getEngine();
                        int key = this.screen.getEngine().pollKey();
                        if (!this.isPlayer) {
                            key = this.aiKey;
                        }
                        // A key matching the facing on frame 5 starts a 9-tick jumpCooldown, which
                        // makes onFloorLogic keep the racer running on landing.
                        if (key != (this.forward ? 2 : 1)) break;
                        this.jumpCooldown = 9;
                        this.pressMode = 2;
                        engine.flush();
                        break;
                    }
                    case 13:
                        if (this.isFrameEnd()) {
                            this.setCode(5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 28: {
                // Values run 0, 12288, 24576, 36864, so the fourth tick starts state 29 at 12 px
                // per tick with input back on.
                if (this.dropDistance < 30720) {
                    this.dropDistance += 12288;
                } else {
                    this.setState(29);
                    this.velY = 0;
                    this.velX = 12288;
                    this.active = true;
                }
                this.accelY = 0;
                break;
            }
            case 29: {
                if (this.active) {
                    int key = this.screen.getEngine().pollKey();
                    if (!this.isPlayer) {
                        key = this.aiKey;
                    }
                    // Key 4 moves up and key 8 down at 12 px per tick; with neither, vertical
                    // speed is zero and gravity stays cancelled.
                    if (key == 4) {
                        this.velY = -12288;
                    } else if (key == 8) {
                        this.velY = 12288;
                    } else {
                        this.velY = 0;
                    }
                }
                this.accelY = 0;
                break;
            }
            case 30: {
                Sprite carrier;
                Sprite s = this;
                // The racer is pinned 1 px left of and 25 px below the carrier actor each tick.
                if ((carrier = Scene.actorAt(this.targetId)) != null) {
                    s.posX = carrier.posX - 1024;
                    s.posY = carrier.posY + 25600;
                    break;
                }
                System.out.println("\u4f60\u7684\u96d5\u5462\uff1f\u88ab\u5c04\u4e0b\u6765\u716e\u4e86\uff1f\uff1f\uff1f\uff1f");
                break;
            }
            case 31: {
                this.accelY = 0;
                this.velY = 0;
                this.velX = 0;
                // Frozen until the frame ends, then state 5 with input on.
                if (!this.isFrameEnd()) break;
                this.setState(5);
                this.active = true;
                break;
            }
            case 33: {
                this.accelY = 0;
                this.velY = 0;
                this.velX = 0;
                this.deathTimer++;
                if (this.deathTimer > 100) {
                    System.out.println("\u4F60\u5B8C\u86CB\u4E86\uFF5E\uFF5E\uFF5E\u54C8\u54C8\u54C8\u54C8");
                }
                GameEngine engine = this.screen.getEngine();
                int key = engine.pollKey();
                if (!this.isPlayer) {
                    key = this.aiKey;
                }
                // Key 16 takes 20 ticks off the counter and moves to state 34.
                if (key == 16) {
                    this.deathTimer -= 20;
                    this.setState(34);
                }
                engine.flush();
                break;
            }
            case 35: {
                this.updateFinish();
                break;
            }
            case 36: {
                this.updateTimeOver();
                break;
            }
            default:
                break;
        }
        if (this.flying) {
            // After 80 px (81920) of travel, leftward motion while facing forward is slowed by
            // accelX 2048; once acceleration is cleared and the racer is grounded, flying ends in
            // a 4096 run.
            if (Math.abs(this.flyDistance) >= 81920) {
                boolean horizontal = false;
                boolean vertical = false;
                if (this.velX < 0 && this.forward) {
                    this.accelX = 2048;
                } else {
                    this.accelX = 0;
                    horizontal = true;
                }
                if (this.falling || this.fired && this.state != 1) {
                    this.setSpeed(4096);
                    this.setState(1);
                    vertical = true;
                }
                if (horizontal && vertical) {
                    this.flying = false;
                }
            }
            this.flyDistance += Math.abs(this.velX);
        }
        // AI: follow the waypoints stored in the tile map
        if (!this.isPlayer) {
            // Waypoint record layout as read here: byte 0 command, bytes 1–2 x, bytes 3–4 y, byte
            // 5 a signed value also used for progress, byte 6 a key flag, byte 7 a tick count. The
            // reach test uses a tileHeight square for both width and height.
            this.aiKey = 0;
            if (this.nextIndex >= 0) {
                byte[] data = scene.getTileData(this.nextIndex);
                int cmd = ByteReader.readUnsigned(data, 0, 1);
                int px = ByteReader.readUnsigned(data, 1, 2) << 10;
                int py = ByteReader.readUnsigned(data, 3, 2) << 10;
                int l = px >> 10;
                int r = l + this.camera.tileHeight;
                int t = py >> 10;
                int b = t + this.camera.tileHeight;
                if (this.overlaps(l, t, r, b)) {
                    switch (cmd) {
                        case 0:
                            // Command 0 presses the current facing, which jumps when the racer is
                            // grounded or in a jump near its apex.
                            this.pressDirection(this.forward);
                            break;
                        case 2:
                            // Command 2 stops the racer and puts it in the standing pose unless
                            // already there.
                            this.velX = 0;
                            if (18 != this.state) {
                                this.prepareStand();
                            }
                            break;
                        case 5:
                            // Command 5 makes the racer press the key from byte 6 for byte 7
                            // ticks; the key is read from currentIndex, which advanceIndex sets to
                            // this same waypoint below.
                            this.animState = 2;
                            this.animTimer = ByteReader.readUnsigned(scene.getTileData(this.nextIndex), 7, 1);
                            this.active = true;
                            break;
                        case 6:
                            if (this.state != 35) {
                                this.finish();
                            }
                            break;
                        case 7:
                            // Command 7 only acts while the racer is not visible and the player
                            // still has a waypoint ahead: a player further along (higher byte 5)
                            // triggers resetPosition, one further behind stuns this racer for 40
                            // ticks.
                            if (!this.visible && this.getPlayer().nextIndex >= 0) {
                                byte[] myData = scene.getTileData(this.nextIndex);
                                int myPriority = ByteReader.readUnsigned(myData, 5, 1);
                                byte[] partnerData = scene.getTileData(this.getPlayer().nextIndex);
                                int partnerPriority = ByteReader.readUnsigned(partnerData, 5, 1);
                                if (partnerPriority > myPriority) {
                                    this.resetPosition();
                                    break;
                                }
                                if (partnerPriority < myPriority) {
                                    this.tick = 40;
                                    this.setState(25);
                                    if (this.velY < 0) {
                                        this.velY = 0;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Any reached waypoint advances the chain, whatever its command.
                    this.advanceIndex();
                } else if (crossesBoundary(scene.getTileData(this.currentIndex), data, this.posX >> 10, this.posY >> 10)) {
                    this.advanceIndex();
                }
            }
            if (this.animTimer > 0) {
                switch (this.animState) {
                    case 1: {
                        this.aiKey = 16;
                        break;
                    }
                    case 2: {
                        byte[] animData = scene.getTileData(this.currentIndex);
                        this.aiKey = Sprite.flagBit(ByteReader.readUnsigned(animData, 6, 1));
                        break;
                    }
                    default:
                        break;
                }
                --this.animTimer;
            }
        } else if (this.nextIndex >= 0) {
            byte[] data = scene.getTileData(this.nextIndex);
            int px = ByteReader.readUnsigned(data, 1, 2) << 10;
            int py = ByteReader.readUnsigned(data, 3, 2) << 10;
            int l = px >> 10;
            int r = l + this.camera.tileHeight;
            int t = py >> 10;
            int b = t + this.camera.tileHeight;
            if (this.overlaps(l, t, r, b)) {
                this.advanceIndex();
            } else if (crossesBoundary(scene.getTileData(this.currentIndex), data, this.posX >> 10, this.posY >> 10)) {
                this.advanceIndex();
            }
        }
        if (!this.active) {
            return;
        }
        GameEngine engine = this.screen.getEngine();
        int key = engine.pollKey();
        if (!this.isPlayer) {
            key = this.aiKey;
        }
        // Common actions: 1 and 2 run left or right, 4 jumps, 64 starts a boost, 256 and 1024 jump
        // left or right; 16 and 128 do nothing here.
        switch (key) {
            case 1:
                this.pressLeft();
                return;
            case 2:
                this.pressRight();
                return;
            case 4:
                if (this.state == 27 || this.state == 28 || this.state == 29) {
                    break;
                }
                // A grounded jump rises at 15 px per tick and keeps actionTimer only when
                // pressMode is 1.
                if (this.falling || this.fired) {
                    this.saveState();
                    this.velY = -15360;
                    this.setState(13);
                    if (this.pressMode != 1) {
                        this.actionTimer = 0;
                    }
                    this.screen.shakeScreen();
                } else if (this.state == 13 && this.velY >= -3096) {
                    this.velY = -15360;
                    this.setState(16);
                    this.screen.shakeScreen();
                }
                break;
            case 16:
                return;
            case 64:
                // A boost needs a full segment; with energy 20000 (below 20480) nothing happens.
                if (!this.boosting && this.energy >= 20480) {
                    this.boosting = true;
                    this.drainEnergy(20480);
                    this.lastBoostTime = System.currentTimeMillis();
                }
                break;
            case 128:
                return;
            case 256:
                this.pressDirection(false);
                return;
            case 1024:
                this.pressDirection(true);
                return;
            default:
                break;
        }
    }

    /**
     * Ends a timed-out race: step 0 waits for the falling-or-fired pair to play code 34, then step
     * 1 moves the screen to state 8 when the frame ends; without that contact, introTimer passing
     * 30 moves the screen on directly.
     */
    public final void updateTimeOver() {
        switch (introStep) {
            case 0:
                if (fired || falling) {
                    setCode(34);
                    introStep = 1;
                } else if (introTimer > 30) {
                    screen.state = 8;
                    screen.loadText("/res/h.bin", 8);
                }
                introTimer++;
                break;
            case 1:
                if (isFrameEnd()) {
                    screen.state = 8;
                    screen.loadText("/res/h.bin", 8);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends a finished race: the first contact plays code 33 and stops horizontal motion, then
     * after 30 ticks the player's screen moves to state 13 with its type as bonusCount; a computer
     * racer stays in step 1.
     */
    public final void updateFinish() {
        switch (endStep) {
            case 0:
                if (fired || falling) {
                    setCode(33);
                    endStep = 1;
                    endTimer = 0;
                    velX = 0;
                }
                break;
            case 1:
                endTimer++;
                if (endTimer > 30 && isPlayer) {
                    screen.state = 13;
                    screen.bonusCount = type;
                    screen.getEngine().flush();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether position (x, y) lies past waypoint 2 when coming from waypoint 1, testing
     * the dominant axis only. For a at (100, 50) and b at (200, 60), dx is 100, so it becomes true
     * once x > 200; for b at (105, 150), dx is 5 (below 16), so it becomes true once y > 150.
     */
    private static boolean crossesBoundary(byte[] data1, byte[] data2, int x, int y) {
        int ax = ByteReader.readUnsigned(data1, 1, 2);
        int ay = ByteReader.readUnsigned(data1, 3, 2);
        int bx = ByteReader.readUnsigned(data2, 1, 2);
        int by = ByteReader.readUnsigned(data2, 3, 2);
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        if (dx >= 16 && dx >= dy) {
            if (bx > ax) {
                if (x > bx) {
                    return true;
                }
            } else if (x < bx) {
                return true;
            }
        } else if (ay < by) {
            if (by < y) {
                return true;
            }
        } else if (by > y) {
            return true;
        }
        return false;
    }

    /**
     * Moves to the next waypoint from the trigger list; where it forks, a computer racer takes
     * branch levelType − 1 and the player takes branch 0. An empty list ends the chain with -1.
     */
    private final void advanceIndex() {
        currentIndex = nextIndex;
        byte[][] next = scene.getTriggerData(nextIndex);
        if (next.length > 0) {
            int branch = 0;
            if (next.length > 1 && levelType > 0) {
                branch = levelType - 1;
            }
            nextIndex = next[branch][0];
        } else {
            nextIndex = -1;
        }
    }

    /**
     * Subtracting amount % 1000 from both readings shifts the second boundary, so the crossing is
     * tested against an offset clock; with amount 0 it is the plain second boundary.
     */
    private final boolean isTimeDropped(int amount) {
        int adjustedPrev = prevTimeLeft - amount % 1000;
        int prevSec = adjustedPrev / 1000;
        int adjustedCur = timeLeft - amount % 1000;
        int curSec = adjustedCur / 1000;
        if (curSec < prevSec) {
            return true;
        }
        return false;
    }

    /**
     * Starts a slide that decelerates to the left; think() ends it after 80 px.
     */
    public final void startFlying() {
        flying = true;
        accelX = -2048;
        flyDistance = 0;
    }

    private final void saveState() {
        savedState[0] = getFrameIndex();
        savedState[1] = velX;
        savedState[2] = state;
        savedState[3] = previousState;
    }

    /**
     * Resumes motion after landing from a jump. Returns false when slot 0 is negative or the saved
     * state is neither 0 nor 1, and onFloorLogic then stops the racer.
     */
    private final boolean restoreState() {
        int animId = savedState[0];
        int savedStateId = savedState[2];
        if (animId < 0) {
            return false;
        }
        // A landing during a countdown always becomes a stall run, whatever was saved.
        if (actionTimer > 0) {
            setState(1);
            stopTimer();
        } else if (savedStateId == 1) {
            switch (animId) {
                case 0:
                case 6:
                case 7:
                    // A fast run (frame 7) landed during jumpCooldown becomes a stall; otherwise
                    // the saved state, frame and speed come back.
                    if (animId == 7 && jumpCooldown > 0) {
                        setState(1);
                        startStall();
                    } else {
                        previousState = state;
                        state = savedState[2];
                        setCode(savedState[0]);
                        setSpeed(Math.abs(savedState[1]));
                    }
                    break;
                case 3:
                    setState(1);
                    startStall();
                    break;
                case 8:
                    // A saved stall frame resumes as saved only with pressMode 1; otherwise it
                    // becomes a fast run at 7168, or a stall when landing from a double jump in
                    // cooldown.
                    switch (pressMode) {
                        case 1:
                            previousState = state;
                            state = savedState[2];
                            setCode(savedState[0]);
                            setSpeed(Math.abs(savedState[1]));
                            break;
                        default:
                            if (jumpCooldown > 0 && state == 16) {
                                setState(1);
                                startStall();
                            } else {
                                previousState = state;
                                state = 1;
                                setCode(7);
                                setSpeed(7168);
                            }
                            break;
                    }
                    break;
                case 10:
                    break;
                default:
                    System.out.println(new StringBuffer().append("loadJumpState : ").append(savedStateId).append(",").append(state).toString());
                    break;
            }
        } else if (savedStateId == 0) {
            // A jump taken from idle lands into a slow run.
            setSpeed(4096);
            setState(1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Starts a 15-tick stall countdown shown on the HUD; the stall frame is only applied when
     * already running.
     */
    private final void startStall() {
        actionTimer = 15;
        maxActionTimer = actionTimer;
        showTimer = true;
        switch (state) {
            case 1:
                stopTimer();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the stall frame 8 at 12 px per tick; think() holds that frame until actionTimer
     * reaches 0.
     */
    private final void stopTimer() {
        setCode(0);
        setSpeed(12288);
        setCode(8);
    }

    /**
     * Handles a left press. In state 1 facing right it turns and runs at 4096 when no countdown
     * runs or pressMode is 2; with a countdown and pressMode 1 it reverses velX and stalls. Facing
     * right while idle only turns around.
     */
    private final void pressLeft() {
        if (state == 28 || state == 29) {
            return;
        }
        if (forward) {
            if (state == 1) {
                if (actionTimer != 0 && pressMode != 2) {
                    if (pressMode == 1) {
                        velX = -velX;
                        forward = !forward;
                        stopTimer();
                    }
                } else {
                    actionTimer = 0;
                    forward = false;
                    setSpeed(4096);
                    setState(1);
                }
            } else if (state == 0) {
                forward = false;
                velX = 0;
                setCode(0);
            }
        } else if (canSwitch(false)) {
            forward = false;
            setSpeed(4096);
            setState(1);
            // A press during a pressMode 1 countdown keeps the stall frame, and an active
            // hitCooldown turns the run into a new stall.
            if (actionTimer > 0 && pressMode == 1) {
                stopTimer();
            }
            if (hitCooldown > 0) {
                setState(1);
                startStall();
            }
        }
    }

    /**
     * Handles a right press: facing left it always turns and runs at 4096; facing right it follows
     * canSwitch like pressLeft.
     */
    private final void pressRight() {
        if (state == 28 || state == 29) {
            return;
        }
        if (!forward) {
            forward = true;
            setSpeed(4096);
            setState(1);
        } else if (canSwitch(true)) {
            forward = true;
            setSpeed(4096);
            setState(1);
            if (actionTimer > 0 && pressMode == 1) {
                stopTimer();
            }
            if (hitCooldown > 0) {
                setState(1);
                startStall();
            }
        }
    }

    /**
     * Jumps toward one side: from the ground at 15 px per tick upward, flipping the sign of velX
     * when the facing changes (−4096 becomes 4096), or as a double jump from state 13 near its
     * apex.
     */
    private final void pressDirection(boolean forward) {
        if (state == 27 || state == 28 || state == 29) {
            return;
        }
        if (falling || fired) {
            saveState();
            if (forward) {
                if (!this.forward) {
                    velX = -velX;
                }
                if (velX == 0) {
                    velX = 4096;
                }
            } else {
                if (this.forward) {
                    velX = -velX;
                }
                if (velX == 0) {
                    velX = -4096;
                }
            }
            this.forward = forward;
            velY = -15360;
            if (pressMode != 1) {
                actionTimer = 0;
            }
            setState(13);
            screen.shakeScreen();
        } else if (state == 13 && velY >= -3096) {
            this.forward = forward;
            setSpeed(velX);
            velY = -15360;
            setState(16);
            screen.shakeScreen();
        }
    }

    /**
     * Returns false when the falling-or-fired pair is clear and the facing would not change;
     * otherwise idle always allows it, a right press needs frame 0, and a left press is allowed.
     */
    private final boolean canSwitch(boolean forward) {
        if (!falling && !fired && forward == this.forward) {
            return false;
        }
        if (state == 0) {
            return true;
        }
        if (forward) {
            if (getFrameIndex() != 0) {
                return false;
            }
            return true;
        }
        return true;
    }

    private final void resetSpeed() {
        velX = 0;
        setState(0);
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    /**
     * Race start, when the countdown ends: input is taken from here on.
     */
    public final void prepareLanding() {
        setActive(true);
    }

    /**
     * Leaves the vehicle when riding one: releases it, enters state 27 and restores fallAccel.
     * Returns true only in that case.
     */
    public final boolean boardVehicle() {
        if (state == 29) {
            if (vehicleId > 0) {
                FlyEnemy flyEnemy = (FlyEnemy) Scene.actorAt(vehicleId);
                flyEnemy.spawnCloud();
                setState(27);
                /** Gravity after release */
                accelY = 3096;
                fallAccel = 3096;
                return true;
            } else {
                System.out.println("\u4F60\u6ca1\u6709\u5750\u5728\u98DE\u6BEF\u4E0A");
            }
        }
        return false;
    }

    /**
     * Called when the racer meets a floor or a platform top; for the jump and descent states it
     * chooses how the racer continues, and a racer in state 29 releases its vehicle and drops into
     * a jump.
     */
    private void onFloorLogic() {
        if (!wasFalling || fired) {
            fallAccel = 3096;
            switch (state) {
                case 13:
                case 16:
                    // Jumps resume their saved motion, or stop when nothing usable was saved.
                    if (!restoreState()) {
                        resetSpeed();
                    }
                    break;
                case 18:
                    setState(21);
                    active = false;
                    break;
                case 19:
                    setSpeed(4096);
                    setState(1);
                    break;
                case 20:
                    setState(21);
                    active = false;
                    break;
                case 22:
                    setState(1);
                    startStall();
                    break;
                case 27:
                    // A direction press timed in state 27 lands into a stall run; without it the
                    // racer stops in state 21 with input off.
                    if (jumpCooldown > 0) {
                        setState(1);
                        startStall();
                        active = true;
                    } else {
                        setState(21);
                        active = false;
                        velX = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        if (state == 29) {
            if (vehicleId > 0) {
                boardVehicle();
                previousState = state;
                state = 13;
                setCode(15);
            } else {
                System.out.println("\u4F60\u6ca1\u6709\u5750\u5728\u98DE\u6BEF\u4E0A");
            }
        }
    }

    /**
     * Draws the HUD: clock, progress bar with a marker for each racer, speed pips, energy bar,
     * partner icon and the countdown bar.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 0);
        Scene.drawText(g, 190, 13, 14);
        // timeLeft / 1000 gives whole seconds, truncated; values of 100 or more are drawn 8 px
        // further right.
        int mins = (int) (timeLeft / 1000L);
        if (mins < 100) {
            Scene.drawScore(g, 194, 13, mins);
        } else {
            Scene.drawScore(g, 202, 13, mins);
        }
        if (timeWarned) {
            /** Low-time warning indicator */
            Scene.drawLoading(g);
        }
        // Race progress bar with a marker for every racer
        Scene.drawText(g, 20, 290, 12);
        Scene.drawText(g, 220, 290, -2147483636);
        g.setClip(0, 0, 240, 320);
        g.setColor(239, 72, 218);
        g.drawLine(39, 301, 200, 301);
        g.drawLine(39, 296, 200, 296);
        g.setColor(255, 141, 214);
        g.fillRect(39, 297, 162, 4);
        int[] actorCountOut = {0};
        Sprite[] actors = Scene.takeActors(actorCountOut);
        // The loop starts at 1, skipping the actor at index 0, and draws a marker for every other
        // Player2.
        for (int i = 1; i < actorCountOut[0]; i++) {
            if (actors[i] instanceof Player2) {
                Player2 other = (Player2) actors[i];
                int hpCurX = other.getDataValue(other.scene.getTileCount() - 1);
                // Marker position is 162 px times this waypoint's byte 5 over the last waypoint's;
                // with 50 of 100 the marker sits at 81 + 39 = 120 px. A finished racer is drawn at
                // the end.
                int hpMaxX = 162 * other.getDataValue(other.currentIndex) / hpCurX;
                if (other.state == 35) {
                    hpMaxX = 162;
                }
                Scene.drawText(g, hpMaxX + 20 + 19, 290, 17);
            }
        }
        int hpCur = getDataValue(scene.getTileCount() - 1);
        int hpMax = 162 * getDataValue(currentIndex) / hpCur;
        if (state == 35) {
            hpMax = 162;
        }
        // The player's marker alternates between two images every 3 frames.
        if (blinkTick % 6 < 3) {
            Scene.drawText(g, hpMax + 20 + 19, 290, 18);
        } else {
            Scene.drawText(g, hpMax + 20 + 19, 290, 29);
        }
        blinkTick++;
        Scene.drawText(g, 180, 260, 25);
        int absVel = Math.abs(velX);
        // Speed pips: one up to 4096, two up to 7168, three above.
        if (absVel != 0) {
            if (absVel <= 4096) {
                Scene.drawText(g, 182, 266, 26);
            } else if (absVel <= 7168) {
                Scene.drawText(g, 182, 266, 26);
                Scene.drawText(g, 199, 266, 27);
            } else {
                Scene.drawText(g, 182, 266, 26);
                Scene.drawText(g, 199, 266, 27);
                Scene.drawText(g, 214, 266, 28);
            }
        }
        // Energy bar, one segment per boost
        g.setClip(0, 0, 240, 320);
        int velBarStartX = 2;
        Scene.drawText(g, 2, 2, 1);
        velBarStartX += 33;
        // 20 px of bar per 20480 segment; for 61440 the bar is 60 px with (60 − 1 − 7 + 5 − 1) / 5
        // = 11 notches.
        int maxBarW = 20 * maxEnergy / 20480;
        int notchCount = (maxBarW - 1 - 7 + 5 - 1) / 5;
        for (int i = 0; i < notchCount; i++) {
            Scene.drawText(g, 35 + i * 5, 10, 24);
        }
        Scene.drawText(g, maxBarW + 35 - 1 - 7, 12, 23);
        g.setClip(0, 0, 240, 320);
        g.setColor(16776960);
        // Fill width scales energy to the bar; 30720 of 61440 fills 30 px.
        g.fillRect(34, 20, energy * maxBarW / maxEnergy, 4);
        int segmentCount = maxEnergy / 20480;
        g.setColor(16753117);
        // Segment dividers every 60 × 20480 / 61440 = 20 px for three segments, drawn at x 54 and
        // 74.
        int notchPos = maxBarW * 20480 / maxEnergy;
        for (int i = 0; i < segmentCount - 1; i++) {
            velBarStartX += notchPos;
            g.drawLine(velBarStartX - 1, 21, velBarStartX - 1, 22);
        }
        int partnerIconId = screen.getSelectedLevelType();
        // Level type 5 uses the icon of type 2.
        if (partnerIconId == 5) {
            partnerIconId = 2;
        }
        Scene.drawIcon(g, partnerIconId);
        g.setClip(0, 0, 240, 320);
        g.setColor(15940559);
        g.drawLine(181, 283, 231, 283);
        g.drawLine(181, 288, 231, 288);
        g.drawLine(180, 284, 180, 287);
        g.drawLine(232, 284, 232, 287);
        g.setColor(16742138);
        g.fillRect(181, 284, 51, 3);
        g.setColor(16753117);
        g.drawLine(181, 287, 231, 287);
        int timerValue = actionTimer;
        if (timerValue > 0) {
            // Fill is out of 50 px; 10 ticks left of 20 gives 25 px, drawn in colours that swap
            // each frame.
            int progFill = timerValue * 50 / maxActionTimer;
            if (frameTick % 2 == 0) {
                g.setColor(16776192);
                g.fillRect(181, 284, progFill + 1, 3);
                g.setColor(16760832);
                g.drawLine(181, 287, progFill + 181, 287);
            } else {
                g.setColor(16761167);
                g.fillRect(181, 284, progFill + 1, 3);
                g.setColor(16755024);
                g.drawLine(181, 287, progFill + 181, 287);
            }
        }
        if (actionTimer == 0) {
            showTimer = false;
        }
        frameTick++;
    }

    /**
     * Records the old state and shows the new state's animation code; states 23 and 25 to 29, 33
     * and 34 also set motion.
     */
    public final void setState(int state) {
        previousState = this.state;
        this.state = state;
        switch (this.state) {
            case 0:
                setCode(0);
                return;
            case 1:
                setCode(6);
                stepDistance = 0;
                return;
            case 5:
                setCode(18);
                return;
            case 6:
                setCode(19);
                return;
            case 7:
                setCode(20);
                return;
            case 8:
                setCode(22);
                return;
            case 13:
                setCode(13);
                return;
            case 16:
                setCode(16);
                return;
            case 18:
                setCode(1);
                return;
            case 19:
                setCode(3);
                return;
            case 20:
                setCode(5);
                return;
            case 21:
                setCode(2);
                return;
            case 22:
                setCode(4);
                return;
            case 23:
                setCode(25);
                velY = -4096;
                return;
            case 24:
                return;
            case 25:
                // setSpeed(4096) runs first when velX is zero, then the stun length is 40960 /
                // abs(velX): 10 ticks at 4096, 5 at 7168.
                setCode(5);
                if (velX == 0) {
                    setSpeed(4096);
                }
                actionTimer = 0;
                fallTimer = 40960 / Math.abs(velX);
                return;
            case 26:
                velY = -30720;
                velX = 0;
                setCode(16);
                return;
            case 27:
                setCode(13);
                velY = -22528;
                return;
            case 28:
                setCode(18);
                velY = -12288;
                dropDistance = 0;
                return;
            case 29:
                setCode(18);
                return;
            case 30:
                setCode(12);
                return;
            case 31:
                setCode(23);
                return;
            case 32:
                setCode(22);
                return;
            case 33:
                accelY = 0;
                velY = 0;
                velX = 0;
                deathTimer = 0;
                setCode(20);
                return;
            case 34:
                accelY = 0;
                velY = 0;
                velX = 0;
                setCode(22);
                return;
            case 35: {
                active = false;
                // The player banks its remaining whole seconds into screen.timeLeft and the score;
                // a computer racer finishing before the player adds to bonusCount.
                if (isPlayer) {
                    screen.timeLeft = getTimeSeconds();
                    screen.score += screen.timeLeft;
                    return;
                }
                Player2 opponent = getPlayer();
                if (opponent.state != 35) {
                    screen.bonusCount++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Standing pose of state 18: no gravity and a fixed 5 px per tick descent, with input on.
     */
    private void prepareStand() {
        setState(18);
        fallAccel = 0;
        velX = 0;
        velY = 5120;
        active = true;
    }

    public final boolean canBeHurt() {
        if (tick <= 0) {
            return true;
        }
        return false;
    }

    /**
     * A racer riding a vehicle loses it and gains gauge instead of other effects. Types 4 and 14
     * show code 27 without a state change; any other type starts a state-25 stun. Every case
     * grants 40 ticks of immunity and turns input off.
     */
    public final void onHit(Sprite other) {
        actionTimer = 0;
        if (boardVehicle()) {
            addGauge(10);
            return;
        }
        switch (other.type) {
            case 4:
            case 14:
                if (state != 23) {
                    setCode(27);
                    tick = 40;
                    active = false;
                    velY = 0;
                    return;
                }
                velY = 0;
                setCode(27);
                tick = 40;
                active = false;
                return;
            default:
                tick = 40;
                setState(25);
                if (velY < 0) {
                    velY = 0;
                }
                active = false;
                return;
        }
    }

    /**
     * Applies a command code: 0/7 start running right/left, 1/8 jump, 2/9 double jump near the
     * apex, 3/10 stall, 4 stand, 5 flip around a wall, 6/14 wall climb, 11 descend, 12/13 fast
     * run, 15 switch input on.
     */
    public final void setDirection(int key) {
        int animId = getFrameIndex();
        switch (key) {
            case 0:
                if (state != 1 && (falling || fired)) {
                    forward = true;
                    setSpeed(4096);
                    setState(1);
                    return;
                }
                break;
            case 1:
                if (!falling && !fired && state != 23) {
                    break;
                }
                forward = true;
                if (velX <= 0) {
                    if (state == 23) {
                        setSpeed(7168);
                    } else {
                        setSpeed(4096);
                    }
                }
                velY = -15360;
                setState(13);
                return;
            case 2:
                // Allowed only in state 13 or 26 once rising slows below about 3 px per tick; velX
                // is made positive, or set to 7168 when zero.
                if (state != 13 && state != 26 || velY < -3096) {
                    break;
                }
                forward = true;
                velY = -15360;
                if (velX != 0) {
                    velX = Math.abs(velX);
                } else {
                    velX = 7168;
                }
                setState(16);
                return;
            case 3:
                if (!falling && !fired) {
                    break;
                }
                if (state == 1 && getFrameIndex() == 8) {
                    return;
                }
                forward = true;
                if (getFrameIndex() != 8) {
                    // A grounded racer not already stalling gets a 15-tick stall; one already
                    // stalling in state 1 is left as is.
                    actionTimer = 15;
                    maxActionTimer = actionTimer;
                    showTimer = true;
                    stopTimer();
                    return;
                }
                break;
            case 4:
                if (18 != state) {
                    prepareStand();
                    return;
                }
                break;
            case 5:
                if (state == 23 && (animId == 25 || animId == 26)) {
                    int cellW = camera.tileWidth;
                    if (forward) {
                        int sx = ((posX >> 10) + boxRight) / cellW * cellW + cellW;
                        int px = posX >> 10;
                        posX = px + (sx - px << 1) << 10;
                        forward = false;
                        setCode(25);
                        velY = -4096;
                        return;
                    }
                    int sx = ((posX >> 10) + boxLeft) / cellW * cellW;
                    int px = posX >> 10;
                    posX = px + (sx - px << 1) << 10;
                    forward = true;
                    setCode(25);
                    velY = -4096;
                    return;
                }
                return;
            case 6:
                if (animId == 26) {
                    setCode(25);
                    velY = -4096;
                    return;
                }
                if (animId == 26 && velY >= 0) {
                    velY = -4096;
                    return;
                }
                break;
            case 7:
                if (state != 1 && (falling || fired)) {
                    forward = false;
                    setSpeed(4096);
                    setState(1);
                    return;
                }
                break;
            case 8:
                if (!falling && !fired && state != 23) {
                    break;
                }
                forward = false;
                if (velX >= 0) {
                    if (state == 23) {
                        setSpeed(7168);
                    } else {
                        setSpeed(4096);
                    }
                }
                velY = -15360;
                setState(13);
                return;
            case 9:
                if (state != 13 && state != 26 || velY < -3096) {
                    break;
                }
                forward = false;
                velY = -15360;
                if (velX != 0) {
                    setSpeed(velX);
                } else {
                    setSpeed(7168);
                }
                setState(16);
                return;
            case 10:
                if (!falling && !fired) {
                    break;
                }
                if (state == 1 && getFrameIndex() == 8) {
                    return;
                }
                forward = false;
                if (getFrameIndex() != 8) {
                    actionTimer = 15;
                    maxActionTimer = actionTimer;
                    showTimer = true;
                    stopTimer();
                    return;
                }
                break;
            case 11:
                if (state == 18) {
                    setState(20);
                    velY = 10240;
                    return;
                }
                break;
            case 12:
                if (!falling && !fired) {
                    break;
                }
                if (state == 1 && getFrameIndex() == 7) {
                    return;
                }
                forward = true;
                setSpeed(7168);
                setState(1);
                setCode(7);
                return;
            case 13:
                if (!falling && !fired) {
                    break;
                }
                if (state == 1 && getFrameIndex() == 7) {
                    return;
                }
                forward = false;
                setSpeed(7168);
                setState(1);
                setCode(7);
                return;
            case 14:
                if (animId == 25) {
                    setCode(26);
                    velY = -8192;
                    return;
                }
                if (animId == 26 && velY >= 0) {
                    velY = -8192;
                    return;
                }
                break;
            case 15:
                active = true;
                break;
            default:
                break;
        }
    }

    /**
     * amount is in whole units and is shifted by 10; the result is capped at maxEnergy.
     */
    public final void addEnergy(int amount) {
        energy += amount << 10;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    /**
     * Whenever energy is positive, one 20480 segment is taken and a full 20-tick countdown
     * restarts; reaching zero clamps energy and ends the boost.
     */
    private void drainEnergy(int amount) {
        if (energy > 0) {
            energy -= 20480;
            actionTimer = 20;
            maxActionTimer = actionTimer;
            showTimer = true;
            if (energy <= 0) {
                energy = 0;
                if (actionTimer > 0) {
                    boosting = false;
                }
            }
        }
    }

    /**
     * Adds 10 and caps at maxGauge (50).
     */
    public final void addGauge(int amount) {
        gauge += 10;
        if (gauge > maxGauge) {
            gauge = maxGauge;
        }
    }

    public final int getTimeSeconds() {
        // Rounds up: 4001 ms gives 5, 4000 gives 4 and 0 gives 0.
        return (timeLeft + 1000 - 1) / 1000;
    }

    private int getDataValue(int index) {
        // Signed byte 5 of a waypoint record, the value the progress bar scales.
        byte[] data = scene.getTileData(index);
        int value = ByteReader.readSigned(data, 5, 1);
        return value;
    }

    public final void bounce() {
        if (state != 36) {
            // Bounces the racer up at 30 px per tick with horizontal motion stopped, except after
            // time has run out.
            setState(26);
        }
    }

    /**
     * Gives a 45-tick stall window with pressMode 1, which lets pressLeft reverse instantly;
     * ignored after finishing or timing out.
     */
    public final void resetPosition() {
        if (state == 35 || state == 36) {
            return;
        }
        if (state == 1 && getFrameIndex() != 8) {
            stopTimer();
        }
        actionTimer = 45;
        maxActionTimer = actionTimer;
        showTimer = true;
        pressMode = 1;
    }

    /**
     * Launches upward at 22 px per tick in state 27, keeping some horizontal speed.
     */
    public final void detachRider() {
        setState(27);
        if (velX == 0) {
            setSpeed(4096);
        }
    }

    /**
     * Starts the climb of state 28 facing right with input off; think() switches to state 29 after
     * four ticks.
     */
    public final void mountVehicle(int vehicleId) {
        forward = true;
        velX = 0;
        setState(28);
        active = false;
        this.vehicleId = vehicleId;
    }

    public final void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public final void addTime(int amount) {
        timeLeft += amount;
    }

    /**
     * For 5 ticks any direction change ends in a stall, and pressMode 1 allows instant reversal.
     */
    public final void startHitCooldown() {
        hitCooldown = 5;
        pressMode = 1;
    }

    /**
     * Event 7 attaches the racer to a carrier (state 30), releasing its vehicle first when riding;
     * event 11 moves it onto the target and starts state 33.
     */
    public final void onEvent(int key, int targetId) {
        switch (key) {
            case 7:
                this.targetId = targetId;
                if (state == 29) {
                    FlyEnemy flyEnemy = (FlyEnemy) Scene.actorAt(vehicleId);
                    flyEnemy.spawnCloud();
                }
                setState(30);
                break;
            case 11:
                this.targetId = targetId;
                setState(33);
                Sprite target = Scene.actorAt(targetId);
                posX = target.posX;
                posY = target.posY;
                break;
            default:
                break;
        }
    }

    /**
     * Same state-27 entry as detachRider, but with the upward launch cancelled and gravity
     * restored.
     */
    public final void dropFromVehicle() {
        detachRider();
        velY = 0;
        fallAccel = 3096;
        accelY = 3096;
    }

    public final void finish() {
        // setState(35) runs first and turns input off; the finish sequence then starts from step 0
        // with no countdown.
        setState(35);
        endStep = 0;
        actionTimer = 0;
    }

}
