/*
 * Runs one racer on a tile map: the player when it is the sprite at index 0 of TileMap, and
 * otherwise a rival driven by waypoint records. Each tick, think() runs the timers, the race clock
 * and energy, then a switch on the state, then waypoint following, and last the single key that is
 * held. moveStep() moves the sprite in 1/1024 fixed point, resolves tile and platform collisions,
 * and calls updateAir() on landing. setFlags() changes the state, records prevState and picks the
 * animation. saveState() writes into savedState, which only load() allocates, so load() has to run
 * first.
 */
package com.obvilio.menu;

import com.obvilio.engine.CompositeSprite;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.GameView;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Graphics;

/** マップ上の玩家精灵（键盘操控、物理、HUD）。 */
public final class PlayerSprite extends Sprite {
    /**
     * Millisecond timestamp of the last energy drain or lock release. Its millisecond part shifts
     * the second boundaries that the lock drain waits for.
     */
    private long lastTapTime;
    /**
     * Indices of the waypoint just passed and the waypoint being headed for, both looked up with
     * manager.getTileData. A nextFrame of -1 stops waypoint following.
     */
    private int currentFrame, nextFrame;
    private int prevState;
    /**
     * State code. Only setFlags and a few direct assignments that switch to falling state 13
     * change it.
     */
    private int state;
    /**
     * When false, the key handling at the end of think() is skipped, and states 18, 19, 20, 29 and
     * 27 ignore their inputs.
     */
    private boolean ready;
    /**
     * Sum of |velX| while walking in state 1. Frame 6 switches to frame 7 once it passes 32768,
     * which is 32 whole units.
     */
    private int walkDistance;
    /**
     * Tick count of the fast-run window. While it is positive on the ground, think() keeps forcing
     * frame 8. While lockInput is set it is held at 20.
     */
    private int actionTimer;
    /**
     * Slots are frame, velX, state and prevState. Slot 4 is only ever reset. A negative frame in
     * slot 0 means nothing is saved.
     */
    private int[] savedState;

    /**
     * Id of the carried creature, or -1 when none. Every check requires a value above 0.
     */
    private int linkedId = -1;
    /**
     * Set to 9 when a direction key is taken during knockdown. While it is positive, landing paths
     * pick a bounce instead of a plain resume.
     */
    private int cooldownTimer = 0;
    private int bufferTimer = 0;
    /**
     * 1 after boost(), 2 after a direction key during knockdown frame 5. tryResume and the turn
     * logic read it.
     */
    private int queuedAction;
    /**
     * Ticks to wait on the ground in state 25. setFlags computes it from the speed.
     */
    private int recoverTimer;

    /**
     * Energy in 1/1024 units. The maximum of 60 << 10 is 61440, which is 60 whole units.
     */
    private int energy;
    private int maxEnergy = 60 << 10;
    /**
     * Set by key 64 once 20 units are paid, and cleared when the key is released or the energy
     * runs out.
     */
    private boolean lockInput;

    /**
     * Race clock in milliseconds. think() reduces it by the real frame time.
     */
    private int timeLeft;
    private int prevTimeLeft;

    /**
     * True only for the sprite at TileMap index 0. All other sprites take aiInput in place of the
     * key state.
     */
    private boolean isPlayer;
    /**
     * The HUD clock blinks while this is positive. addTime sets it to 10.
     */
    private int flashTimer;

    /**
     * startPhase and startCounter drive updateTimeOut; finishPhase and finishCounter drive
     * updateFinish.
     */
    private int startPhase = 0;
    private int startCounter = 0;
    private int finishPhase = 0;
    private int finishCounter = 0;

    private int spawnDelay;
    /**
     * For a rival, the kind of input to hold and the number of ticks left to hold it.
     */
    private int inputKind;
    private int inputTimer;

    /**
     * Counts up by 9216 each tick in state 28 until the rise ends.
     */
    private int risingSpeed;
    private int bounceCount = 0;
    private boolean isFresh;

    /**
     * Frame counter for the blinking progress marker on the HUD.
     */
    private int animTick;
    private boolean charging;
    private int targetId;
    /**
     * Key value built for a rival each tick from waypoint data. The state handlers read it in
     * place of the real key state.
     */
    private int aiInput = 0;

    /** 種別タグを設定。 */
    public PlayerSprite(final int id, final CompositeSprite parent) {
        super(id, parent);
        // Tag 10 marks this sprite kind in the scene.
        this.tag = 10;
    }

    /** 玩家専用の更新（移動と足場との当たり判定）。 */
    public final void moveStep() {
        // frameTick is the invulnerability count that canBeHit reads, so it counts down here once
        // per step.
        this.advanceFrame();
        if (this.frameTick > 0) {
            this.frameTick--;
        }
        // Collision flags are cleared so that the resolve calls below report only this tick's
        // contacts.
        this.clearCollisionFlags();
        // The move this tick uses the velocity from before acceleration, so a change in
        // acceleration first affects position on the next tick.
        this.deltaX = this.velX;
        this.deltaY = this.velY;
        // The clamp acts only in the direction of the acceleration. For example, velX 5120 with
        // accelX 1024 and maxVelX 5120 gives 6144, which is clamped back to 5120.
        this.velX += this.accelX;
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }
        // When resolveMovement reports true, landing logic runs. Otherwise a true resolveCeiling
        // while standing drops the sprite into falling state 13 with frame 15.
        if (this.resolveMovement()) {
            this.updateAir();
        } else if (this.resolveCeiling()) {
            if (this.wasGrounded && !this.paused) {
                this.prevState = this.state;
                this.state = 13;
                this.setFrame(15);
            }
        } else if (this.wasGrounded || this.wasPaused && !this.paused) {
            switch (this.state) {
                case 1:
                    this.saveState();
                    this.prevState = this.state;
                    this.state = 13;
                    this.setFrame(15);
                    break;
                default:
                    break;
            }
        }
        final int n;
        // A return of 1 from the left check while carrying a creature releases it as a marker and
        // knocks the sprite down.
        if ((n = this.resolveLeftCollision()) == 1 && this.state == 29 && this.linkedId > 0) {
            final Creature creature;
            (creature = (Creature) TileMap.getActiveSprite(this.linkedId)).replaceWithMarker();
            this.startKnockdown();
        }
        final int n2;
        // The right-side contact instead releases through triggerLink and forces the falling
        // state.
        if ((n2 = this.resolveRightCollision()) == 1 && this.state == 29 && this.linkedId > 0) {
            this.triggerLink();
            this.prevState = this.state;
            this.state = 13;
            this.setFrame(15);
        }
        // paused means standing on a moving platform this tick. It is copied into wasPaused before
        // being cleared, so the next tick can tell that the sprite just left one.
        this.wasPaused = this.paused;
        this.paused = false;
        // Each child is a platform collected for this tick. Tests use whole pixels (>> 10), with a
        // tolerance of at least 2 pixels, or more when the speed is higher.
        for (int i = 0; i < this.childCount; ++i) {
            final ScrollingLayer scrollingLayer = (ScrollingLayer) this.children[i];
            final int n3 = scrollingLayer.posX >> 10;
            final int n4 = scrollingLayer.posY >> 10;
            final int n5 = n4 + scrollingLayer.boundBottom;
            final int n6 = n3 + scrollingLayer.boundLeft;
            final int n7 = n3 + scrollingLayer.boundRight;
            final int n8 = this.posX >> 10;
            final int n9 = (this.posY >> 10) + this.boundBottom;
            final int maxStepY = Math.max(Math.abs(this.velY >> 10), 2);
            final int maxStepX = Math.max(Math.abs(this.velX >> 10), 2);
            // Top landing: the feet are within tolerance of the platform's bottom line and would
            // reach or pass it after this tick's move.
            if (Math.abs(n9 - n5) <= maxStepY
                    && (this.posY + this.deltaY >> 10) + this.boundBottom >= n5) {
                final int n12;
                // n12 is the fixed-point gap from the feet to that line. A sprite moving up that
                // would not close the gap is left alone.
                if ((n12 = (n5 << 10) - (this.posY + (this.boundBottom << 10))) > this.deltaY && this.velY < 0) {
                    continue;
                }
                this.paused = true;
                // The sprite snaps onto the line and adds the platform's vertical speed so it
                // rides along. The landing logic then runs as it does on ground.
                this.deltaY = n12;
                this.deltaY += scrollingLayer.velY;
                this.velY = 0;
                this.accelY = 0;
                this.updateAir();
            } else if (Math.abs(n8 + this.boundRight - n6) <= maxStepX
                    && (this.posX + this.deltaX >> 10) + this.boundRight >= n6) {
                final int n13;
                if ((n13 = (n6 << 10) - (this.posX + (this.boundRight << 10))) >= this.deltaX) {
                    continue;
                }
                this.deltaX = n13;
            } else if (Math.abs(n8 + this.boundLeft - n7) <= maxStepX
                    && (this.posX + this.deltaX >> 10) + this.boundLeft <= n7) {
                final int n14;
                if ((n14 = (n7 << 10) - (this.posX + (this.boundLeft << 10))) <= this.deltaX) {
                    continue;
                }
                this.deltaX = n14;
            }
        }
        // Platforms are dropped after every step, so they have to be collected again each tick.
        this.clearChildren();
        // Position changes only here, after every clamp has adjusted the deltas.
        this.posX += this.deltaX;
        this.posY += this.deltaY;
    }

    /** 表示範囲の左端 X（幅を渡す）。 */
    public final int offsetX(final int n) {
        // In state 35 the sprite is centred. Otherwise a third of the width is kept on one side,
        // chosen by flipped. For example, n = 128 gives posX - 64, posX - 85 or posX - 42.
        switch (this.state) {
            case 35:
                return this.posX - n / 2;
            default:
                if (this.flipped) {
                    return this.posX - (n << 1) / 3;
                }
                return this.posX - n / 3;
        }
    }

    /** 表示範囲の上端 Y（高さを渡す）。 */
    public final int offsetY(final int n) {
        // The sprite sits three fifths of the way down, except in state 35 where it is centred.
        // For example, n = 149 gives posY - 89.
        switch (this.state) {
            case 35:
                return this.posY - n / 2;
            default:
                return this.posY - n * 3 / 5;
        }
    }

    /** PLAYER 専用の初期化（リセット）。 */
    public final void reset() {
        // Unlike load(), this starts with empty energy and does not touch savedState or isPlayer.
        super.reset();
        this.actionTimer = 0;
        this.ready = true;
        this.children = new Sprite[4];
        this.queuedAction = 0;
        this.isFresh = false;
        this.setFlags(1);
        this.setSpeedX(3 << 10);
        this.linkedId = -1;
        this.energy = 0;
        this.timeLeft = 200000;
        this.prevTimeLeft = this.timeLeft;
        this.bufferTimer = 0;
        this.charging = false;
        this.lockInput = false;
        this.targetId = -1;
    }

    /** リソースから読み込み、レース開始状態にする。 */
    public final boolean load(final byte[] array) {
        super.load(array);
        this.ready = true;
        this.actionTimer = 0;
        // The array is reused and every slot is set to -1, then saveState records the current
        // frame, speed and state into slots 0 to 3.
        if (this.savedState != null) {
            for (int length = this.savedState.length, i = 0; i < length; ++i) {
                this.savedState[i] = -1;
            }
        } else {
            this.savedState = new int[5];
        }
        this.saveState();
        this.queuedAction = 0;
        this.setSpeedX(3 << 10);
        this.setFlags(1);
        this.bufferTimer = 0;
        this.linkedId = -1;
        this.isFresh = false;
        this.children = new Sprite[4];
        this.timeLeft = 200000;
        this.prevTimeLeft = this.timeLeft;
        // A fresh race starts with full energy.
        this.energy = this.maxEnergy;
        this.charging = false;
        this.lockInput = false;
        this.targetId = -1;
        this.aiInput = 0;
        this.finishPhase = 0;
        this.currentFrame = 0;
        this.nextFrame = 0;
        final int a;
        // The sprite at index 0 is the player and heads for waypoint 1. Rivals head for waypoint 0
        // and get a 200000-second clock.
        if ((a = TileMap.indexOf(this)) == 0) {
            this.isPlayer = true;
            this.nextFrame = 1;
        } else {
            this.isPlayer = false;
            this.timeLeft = 200000000;
        }
        this.spawnDelay = 0;
        return true;
    }

    /** 玩家逻辑の主体。 */
    public final void think() {
        // While the fast-run window is open and the sprite stands on ground or a platform, it is
        // put back into running with the fast frame 8.
        if (this.actionTimer > 0) {
            --this.actionTimer;
            if ((this.paused || this.grounded) && this.getFrame() != 8) {
                this.setFlags(1);
                this.jumpUp();
                this.ready = true;
            }
        }
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }
        if (this.bufferTimer > 0) {
            --this.bufferTimer;
        }
        if (this.cooldownTimer > 0) {
            --this.cooldownTimer;
        }
        // The clock stops in finish state 35 and time-out state 36. Once it reaches zero or below,
        // the next tick clamps it and enters state 36 with speed and input off.
        if (this.state != 35 && this.state != 36) {
            if (this.timeLeft > 0) {
                this.timeLeft = (int) (this.timeLeft - GameMIDlet.getLastFrameTime());
            } else {
                this.timeLeft = 0;
                this.setFlags(36);
                this.startPhase = 0;
                this.velX = 0;
                this.startCounter = 0;
                this.ready = false;
            }
        }
        // True when a whole second ran out since the last tick.
        final boolean b = this.getSecondsLeft(0);
        int a2 = this.scene.getEngine().getKeyState();
        if (!this.isPlayer) {
            a2 = this.aiInput;
        }
        // Each whole second adds 3 units while no lock or fast window is active, so empty to full
        // takes 20 seconds.
        if (b && !this.lockInput && this.actionTimer == 0 && this.getFrame() != 8) {
            this.addEnergy(3);
        }
        final boolean b2;
        // While locked, each second boundary (shifted by lastTapTime's millisecond part) costs
        // another 20 units, as long as key 64 (#) is still held and ready is set.
        if ((b2 = this.getSecondsLeft((int) this.lastTapTime)) && this.lockInput) {
            if (this.ready && a2 == 64) {
                this.drainEnergy(20);
                this.lastTapTime = System.currentTimeMillis();
            }
        }
        // Releasing key 64 ends the lock; while it lasts, actionTimer is held at 20.
        if (this.lockInput) {
            if (a2 != 64) {
                this.lockInput = false;
                this.lastTapTime = System.currentTimeMillis();
            }
            this.actionTimer = 20;
        } else if (this.actionTimer > 0 && this.lastTapTime + 2000L < System.currentTimeMillis()
                && Math.abs(this.velX) == 5 << 10) {
            this.setFlags(2);
        }
        // This is updated only after both second checks, so each check compares against the
        // previous tick's clock.
        this.prevTimeLeft = this.timeLeft;
        switch (this.state) {
            case 0:
                if (!this.ready) {
                    this.ready = true;
                }
                // State 0 walks in the facing direction and turns input on.
                if (this.facingRight) {
                    this.moveRight();
                    break;
                }
                this.moveLeft();
                break;
            case 1: {
                // Frame 6 is a slow walk that speeds to 5 units and frame 7 after 32 units of
                // distance. Frame 7 restarts if stopped. Fast frame 8 falls back to frame 7 when
                // the window ends.
                final int abs = Math.abs(this.velX);
                this.walkDistance += abs;
                switch (this.getFrame()) {
                    case 6:
                        if (this.walkDistance > 32768) {
                            this.walkDistance = 0;
                            this.setFrame(7);
                            this.setSpeedX(5 << 10);
                        }
                        break;
                    case 7:
                        if (this.velX == 0) {
                            this.setSpeedX(5 << 10);
                        }
                        break;
                    case 8:
                        if (this.actionTimer <= 0) {
                            this.setSpeedX(5 << 10);
                            this.setFrame(7);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 13:
                // Jump animation: frame 13 runs once into frame 14, and frame 14 becomes falling
                // frame 15 when velY goes above 1 unit downward.
                switch (this.getFrame()) {
                    case 13:
                        if (this.isFrameEnded()) {
                            this.setFrame(14);
                        }
                        break;
                    case 14:
                        if (this.velY > 1024) {
                            this.setFrame(15);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                // Double-jump animation: frame 16 then frame 17, then back to airborne frame 14.
                switch (this.getFrame()) {
                    case 16:
                        if (this.isFrameEnded()) {
                            this.setFrame(17);
                        }
                        break;
                    case 17:
                        if (this.isFrameEnded()) {
                            this.setFrame(14);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 18: {
                final GameView view = this.scene.getEngine();
                int key = view.getKeyState();
                if (!this.isPlayer) {
                    key = this.aiInput;
                }
                if (this.ready) {
                    // The key for the facing direction (2 for right, 1 for left) leaves into state
                    // 22. Key 16 moves to state 20 with a downward speed of 10 units.
                    if (key == (this.facingRight ? 2 : 1)) {
                        this.setFlags(22);
                        break;
                    }
                    if (key == 16) {
                        this.setFlags(20);
                        this.velY = 10240;
                    }
                }
                break;
            }
            case 19:
                if (this.ready) {
                    final GameView view2 = this.scene.getEngine();
                    int key = view2.getKeyState();
                    if (!this.isPlayer) {
                        key = this.aiInput;
                    }
                    if (key == 16) {
                        this.setFlags(20);
                        this.velY = 10240;
                    }
                }
                break;
            case 20: {
                final GameView view3 = this.scene.getEngine();
                int key = view3.getKeyState();
                if (!this.isPlayer) {
                    key = this.aiInput;
                }
                if (this.ready) {
                    if (key == (this.facingRight ? 2 : 1)) {
                        this.setFlags(22);
                    }
                    // When the animation has ended and key 16 is no longer held, the sprite goes
                    // back to state 18 through startRun.
                    if (this.isFrameEnded() && key != 16) {
                        this.startRun();
                    }
                    break;
                }
                this.ready = true;
                break;
            }
            case 21:
                // After the landing animation, the sprite stops and takes input again.
                if (this.isFrameEnded()) {
                    this.stopMoving();
                    this.ready = true;
                }
                break;
            case 22:
                // Once the animation ends, the sprite goes to state 19 with a downward speed of 3
                // units.
                if (this.isFrameEnded()) {
                    this.setFlags(19);
                    this.velY = 3072;
                }
                break;
            case 25:
                // Recovery counts only while on ground or a platform. For example, a speed of 3072
                // gives a recoverTimer of 10 ticks, then frame 5 becomes frame 2, then walking
                // resumes at 3 units.
                if (!this.grounded && !this.paused) {
                    break;
                }
                if (this.recoverTimer > 0) {
                    --this.recoverTimer;
                }
                if (this.recoverTimer == 0) {
                    this.velX = 0;
                    this.velY = 0;
                    final int frame;
                    if ((frame = this.getFrame()) == 5) {
                        this.setFrame(2);
                        break;
                    }
                    if (frame == 2 && this.isFrameEnded()) {
                        this.setFlags(1);
                        this.setSpeedX(3 << 10);
                        this.ready = true;
                    }
                }
                break;
            case 26:
                switch (this.getFrame()) {
                    case 14: {
                        final GameView view4 = this.scene.getEngine();
                        int key = view4.getKeyState();
                        if (!this.isPlayer) {
                            key = this.aiInput;
                        }
                        // In frame 14, key 256 runs command 9 (an air jump to the left) and key
                        // 1024 runs command 2 (to the right). The key is then cleared so it is not
                        // read again.
                        if (key == 256) {
                            this.handleCommand(9);
                            this.ready = true;
                        } else if (key == 1024) {
                            this.handleCommand(2);
                            this.ready = true;
                        }
                        view4.clearKey();
                        break;
                    }
                    case 16:
                        if (this.isFrameEnded()) {
                            this.setFrame(17);
                        }
                        break;
                    case 17:
                        if (this.isFrameEnded()) {
                            this.setFrame(14);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (this.getFrame()) {
                    case 5:
                        if (this.ready) {
                            final GameView view5 = this.scene.getEngine();
                            int key = this.scene.getEngine().getKeyState();
                            if (!this.isPlayer) {
                                key = this.aiInput;
                            }
                            // Pressing toward the facing side during knockdown queues action 2 and
                            // a 9-tick cooldown, which shape how the landing resolves.
                            if (key == (this.facingRight ? 2 : 1)) {
                                this.cooldownTimer = 9;
                                this.queuedAction = 2;
                                view5.clearKey();
                            }
                        }
                        break;
                    case 13:
                        if (this.isFrameEnded()) {
                            this.setFrame(5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                // The count goes 0, 9216, 18432, 27648, 36864. On the fifth tick it is at least
                // 30720, so the sprite enters carried flight 29 at 9 units to the right.
                if (this.risingSpeed < 30720) {
                    this.risingSpeed += 9216;
                } else {
                    this.setFlags(29);
                    this.velY = 0;
                    this.velX = 9216;
                    this.ready = true;
                }
                // Zero acceleration keeps gravity off, so the upward speed set by setFlags(28)
                // carries the sprite.
                this.accelY = 0;
                break;
            case 29:
                if (this.ready) {
                    int key = this.scene.getEngine().getKeyState();
                    if (!this.isPlayer) {
                        key = this.aiInput;
                    }
                    // Key 4 flies up and key 8 flies down at 9 units. Any other key hovers.
                    if (key == 4) {
                        this.velY = -9216;
                    } else if (key == 8) {
                        this.velY = 9216;
                    } else {
                        this.velY = 0;
                    }
                }
                this.accelY = 0;
                break;
            case 30: {
                final Sprite sprite;
                // The sprite is pinned to the target sprite, 1 pixel to its left and 25 pixels
                // below it (25600 = 25 << 10).
                if ((sprite = TileMap.getActiveSprite(this.targetId)) != null) {
                    this.posX = sprite.posX - 1024;
                    this.posY = sprite.posY + 25600;
                }
                break;
            }
            case 35:
                this.updateFinish();
                break;
            case 36:
                this.updateTimeOut();
                break;
            default:
                break;
        }
        if (!this.isPlayer) {
            // 経路点のデータから AI の入力を組み立てる
            this.aiInput = 0;
            // Waypoint record: byte 0 is a signed kind, bytes 1-2 hold x and bytes 3-4 hold y. The
            // shifts up and down return the values as read.
            if (this.nextFrame >= 0) {
                final byte[] tileData = this.manager.getTileData(this.nextFrame);
                final int a4 = ResourceReader.readSignedInt(tileData, 0, 1);
                final int n = ResourceReader.readSignedInt(tileData, 1, 2) << 10;
                final int n2 = ResourceReader.readSignedInt(tileData, 3, 2) << 10;
                final int tileOffset = this.tileMap.tileWidth;
                final int n3 = n >> 10;
                final int n4 = n2 >> 10;
                // The waypoint counts as reached when the sprite overlaps a tileWidth-sized square
                // at its position.
                if (this.overlaps(n3, n4, n3 + tileOffset, n4 + tileOffset)) {
                    switch (a4) {
                        // Kind 0 jumps the way the sprite faces, kind 2 halts into state 18, kind
                        // 5 holds input from byte 6 for the number of ticks in byte 7, and kind 6
                        // finishes the race.
                        case 0:
                            this.launch(this.facingRight);
                            break;
                        case 2:
                            this.velX = 0;
                            if (18 != this.state) {
                                this.startRun();
                            }
                            break;
                        case 5:
                            this.inputKind = 2;
                            this.inputTimer = ResourceReader.readSignedInt(this.manager.getTileData(this.nextFrame), 7, 1);
                            this.ready = true;
                            break;
                        case 6:
                            if (this.state != 35) {
                                this.respawn();
                            }
                            break;
                        case 7:
                            // Kind 7 acts only off screen. When the target's waypoint order is
                            // higher, the sprite gets a boost. When it is lower, the
                            // sprite stops in state 25 and cannot be hit for 40 ticks.
                            if (!this.onScreen) {
                                final int ownOrder = ResourceReader.readSignedInt(this.manager.getTileData(this.nextFrame), 5, 1);
                                final int targetOrder;
                                if ((targetOrder = ResourceReader.readSignedInt(this.manager.getTileData(this.getTarget().nextFrame), 5, 1)) > ownOrder) {
                                    this.boost();
                                    break;
                                }
                                if (targetOrder < ownOrder) {
                                    this.frameTick = 40;
                                    this.setFlags(25);
                                    if (this.velY < 0) {
                                        this.velY = 0;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // After acting, the sprite moves on to the next waypoint.
                    this.advanceFrame2();
                } else if (isBlockedBy(this.manager.getTileData(this.currentFrame), tileData, this.posX >> 10, this.posY >> 10)) {
                    this.advanceFrame2();
                }
            }
            if (this.inputTimer > 0) {
                switch (this.inputKind) {
                    case 1:
                        this.aiInput = 16;
                        break;
                    case 2:
                        // currentFrame is now the waypoint just handled, so the held key mask
                        // comes from its byte 6.
                        this.aiInput = getBitMask(ResourceReader.readSignedInt(this.manager.getTileData(this.currentFrame), 6, 1));
                        break;
                    default:
                        break;
                }
                --this.inputTimer;
            }
        } else {
            // For the player, waypoints only advance currentFrame, which the HUD progress bar
            // reads.
            if (this.nextFrame >= 0) {
                final byte[] tileData2 = this.manager.getTileData(this.nextFrame);
                final int n10 = ResourceReader.readSignedInt(tileData2, 1, 2) << 10;
                final int n11 = ResourceReader.readSignedInt(tileData2, 3, 2) << 10;
                final int tileOffset2 = this.tileMap.tileWidth;
                final int n12 = n10 >> 10;
                final int n13 = n11 >> 10;
                if (this.overlaps(n12, n13, n12 + tileOffset2, n13 + tileOffset2)) {
                    this.advanceFrame2();
                } else if (isBlockedBy(this.manager.getTileData(this.currentFrame), tileData2, this.posX >> 10, this.posY >> 10)) {
                    this.advanceFrame2();
                }
            }
        }
        if (this.ready) {
            int key = this.scene.getEngine().getKeyState();
            if (!this.isPlayer) {
                key = this.aiInput;
            }
            // Only an exact single key value acts. Combined keys fall to the default case.
            switch (key) {
                case 1:
                    this.moveLeft();
                    return;
                case 2:
                    this.moveRight();
                    return;
                case 4:
                    // A jump is not possible while knocked down or carried. In the air, a double
                    // jump is allowed only from state 13 once velY is at least -3096, near the top
                    // of the jump or falling.
                    if (this.state != 27 && this.state != 28 && this.state != 29) {
                        if (!this.grounded && !this.paused) {
                            if (this.state == 13 && this.velY >= -3096) {
                                this.velY = -16384;
                                this.setFlags(16);
                                this.scene.repaintEngine();
                            }
                            return;
                        }
                        // The run is saved before leaving the ground, so that tryResume can
                        // restore it on landing.
                        this.saveState();
                        this.velY = -16384;
                        this.setFlags(13);
                        // With a boost queued, the fast window survives the jump.
                        if (this.queuedAction != 1) {
                            this.actionTimer = 0;
                        }
                        this.scene.repaintEngine();
                    }
                    break;
                case 16:
                    return;
                case 64:
                    // Starting the lock needs at least 20 whole units (20480) and costs 20 at
                    // once.
                    if (!this.lockInput && this.energy >= 20 << 10) {
                        this.lockInput = true;
                        this.drainEnergy(20);
                        this.lastTapTime = System.currentTimeMillis();
                    }
                    break;
                case 128:
                    return;
                case 256:
                    this.launch(false);
                    return;
                case 1024:
                    this.launch(true);
                    System.out.println("key 3");
                    return;
                default:
                    break;
            }
        }
    }

    /** 時間切れの演出（着地後にアニメ、終了後に画面切替）。 */
    public final void updateTimeOut() {
        // Phase 0 waits for landing, or for 30 ticks in the air, then plays frame 34. Phase 1
        // waits for that frame to end and then switches the scene to state 8.
        switch (this.startPhase) {
            case 0:
                if (!this.paused && !this.grounded) {
                    if (this.startCounter > 30) {
                        this.setFrame(34);
                        this.startPhase = 1;
                    }
                } else {
                    this.setFrame(34);
                    this.startPhase = 1;
                }
                ++this.startCounter;
                return;
            case 1:
                if (this.isFrameEnded()) {
                    this.scene.state = 8;
                    this.scene.loadText("/res/h.bin", 8);
                }
                break;
            default:
                break;
        }
    }

    /** ゴール後の演出。 */
    public final void updateFinish() {
        // Phase 0 waits for the sprite to stand, then shows frame 33 and stops. For the player
        // only, phase 1 switches the scene to state 13 after 30 ticks.
        switch (this.finishPhase) {
            case 0:
                if (!this.paused && !this.grounded) {
                    break;
                }
                this.setFrame(33);
                this.finishPhase = 1;
                this.finishCounter = 0;
                this.velX = 0;
                return;
            case 1:
                ++this.finishCounter;
                if (this.finishCounter > 30 && this.isPlayer) {
                    this.scene.state = 13;
                    final GameView view;
                    (view = this.scene.getEngine()).clearKey();
                }
                break;
            default:
                break;
        }
    }

    /** 位置が現在の経路点を越えて次の経路点側へ進んだか判定。 */
    private static boolean isBlockedBy(final byte[] array, final byte[] array2, final int n, final int n2) {
        // Decides whether a position is beyond the next waypoint. A leg with an x distance of at
        // least 16 that is not smaller than its y distance counts as horizontal, and any other leg
        // counts as vertical.
        final int n3 = ResourceReader.readSignedInt(array, 1, 2);
        final int n4 = ResourceReader.readSignedInt(array, 3, 2);
        final int n5 = ResourceReader.readSignedInt(array2, 1, 2);
        final int n6 = ResourceReader.readSignedInt(array2, 3, 2);
        final int abs = Math.abs(n3 - n5);
        final int abs1 = Math.abs(n4 - n6);
        // For example, current (100, 50) and next (200, 60) give dx 100, a horizontal leg to the
        // right, which is passed once x > 200.
        if (abs >= 16 && abs >= abs1) {
            if (n5 > n3) {
                if (n > n5) {
                    return true;
                }
            } else if (n < n5) {
                return true;
            }
        } else if (n4 < n6) {
            if (n6 < n2) {
                return true;
            }
        } else if (n6 > n2) {
            return true;
        }
        return false;
    }

    /** 次の経路点へ進む。 */
    private final void advanceFrame2() {
        // The next waypoint is the first byte of the first spawn entry. With no entries, following
        // stops at -1.
        this.currentFrame = this.nextFrame;
        final byte[][] tileSpawn;
        if ((tileSpawn = this.manager.getTileSpawn(this.nextFrame)).length > 0) {
            this.nextFrame = tileSpawn[0][0];
            return;
        }
        this.nextFrame = -1;
    }

    /** 残り時間の秒表示が前フレームより減ったか判定。 */
    private final boolean getSecondsLeft(final int n) {
        // Both clocks are shifted by n mod 1000 before whole seconds are counted. With n = 30, a
        // drop from 10020 to 9990 gives 9 and 9, so false, while with n = 0 it gives 10 and 9, so
        // true.
        final int n2 = n % 1000;
        final int prevSeconds = (this.prevTimeLeft - n2) / 1000;
        final int seconds;
        if ((seconds = (this.timeLeft - n2) / 1000) < prevSeconds) {
            return true;
        }
        return false;
    }

    /** フレーム/速度/状態を一時保存。 */
    private final void saveState() {
        // Slot 4 is not written here.
        this.savedState[0] = this.getFrame();
        this.savedState[1] = this.velX;
        this.savedState[2] = this.state;
        this.savedState[3] = this.prevState;
    }

    /** 着地時に保存状態から復帰。 */
    private final boolean tryResume() {
        // Returns false when nothing is saved or the saved state was not walking state 1, and the
        // caller then stops. An open fast window always resumes fast running.
        final int n = this.savedState[0];
        final int n2 = this.savedState[2];
        if (n < 0) {
            return false;
        }
        if (this.actionTimer > 0) {
            this.setFlags(1);
            this.jumpUp();
            return true;
        }
        if (n2 == 1) {
            // Saved frame 3 bounces. Frames 6 and 7 restore the run, but frame 7 during a cooldown
            // bounces. Any other frame reports true and leaves the state as it is.
            switch (n) {
                case 3:
                    break;
                case 6:
                case 7:
                    if (n == 7 && this.cooldownTimer > 0) {
                        break;
                    }
                    this.prevState = this.state;
                    this.state = this.savedState[2];
                    this.setFrame(this.savedState[0]);
                    this.setSpeedX(Math.abs(this.savedState[1]));
                    return true;
                case 8:
                    // Fast frame 8 is restored in full when a boost is queued. Otherwise the
                    // sprite bounces if it has a cooldown in state 16, or else resumes frame 7 at
                    // 5 units.
                    switch (this.queuedAction) {
                        case 1:
                            this.prevState = this.state;
                            this.state = this.savedState[2];
                            this.setFrame(this.savedState[0]);
                            this.setSpeedX(Math.abs(this.savedState[1]));
                            return true;
                        default:
                            if (this.cooldownTimer > 0 && this.state == 16) {
                                this.setFlags(1);
                                this.beginBounce();
                                return true;
                            }
                            this.prevState = this.state;
                            this.state = 1;
                            this.setFrame(7);
                            this.setSpeedX(5 << 10);
                            return true;
                    }
                default:
                    return true;
            }
            this.setFlags(1);
            this.beginBounce();
            return true;
        }
        return false;
    }

    /**
     * Opens a 20-tick fast window. The fast frame starts at once only in state 1, which is why
     * callers set state 1 first.
     */
    private final void beginBounce() {
        this.actionTimer = 20;
        switch (this.state) {
            case 1:
                this.jumpUp();
                break;
            default:
                break;
        }
    }

    /**
     * Fast running is frame 8 at 8 units. think() and the landing code read frame 8 as the mark of
     * a fast run.
     */
    private final void jumpUp() {
        this.setFrame(0);
        this.setSpeedX(8 << 10);
        this.setFrame(8);
    }

    /** 左に行く（キー左）。 */
    private final void moveLeft() {
        // Left is ignored while rising or carried. Facing right, only walking state 1 reacts: it
        // turns and slows down, or, with a boost queued, reverses its velocity and keeps running
        // fast.
        if (this.state == 28 || this.state == 29) {
            return;
        }
        if (this.facingRight) {
            if (this.state == 1) {
                if (this.actionTimer == 0 || this.queuedAction == 2) {
                    this.actionTimer = 0;
                    this.facingRight = false;
                    this.setSpeedX(3 << 10);
                    this.setFlags(1);
                    return;
                }
                if (this.queuedAction == 1) {
                    this.velX = -this.velX;
                    this.facingRight = !this.facingRight;
                    this.jumpUp();
                    return;
                }
            }
        } else if (this.canMove(false)) {
            this.facingRight = false;
            this.setSpeedX(3 << 10);
            this.setFlags(1);
            if (this.actionTimer > 0 && this.queuedAction == 1) {
                this.jumpUp();
            }
            if (this.bufferTimer > 0) {
                this.setFlags(1);
                this.beginBounce();
            }
        }
    }

    /** 右に行く（キー右）。 */
    private final void moveRight() {
        if (this.state == 28 || this.state == 29) {
            return;
        }
        // Unlike left, a sprite facing left turns right at once in any state but 28 and 29, even
        // in the air.
        if (!this.facingRight) {
            this.facingRight = true;
            this.setSpeedX(3 << 10);
            this.setFlags(1);
            return;
        }
        if (this.canMove(true)) {
            this.facingRight = true;
            this.setSpeedX(3 << 10);
            this.setFlags(1);
            if (this.actionTimer > 0 && this.queuedAction == 1) {
                this.jumpUp();
            }
            if (this.bufferTimer > 0) {
                this.setFlags(1);
                this.beginBounce();
            }
        }
    }

    /** 指定方向へジャンプ（空中なら二段ジャンプ）。 */
    private final void launch(final boolean facingRight) {
        // Works like key 4 but sets the direction. velX is negated when the sprite turns and is
        // set to 3 units when it is zero, so the jump always moves toward the chosen side.
        if (this.state == 27 || this.state == 28 || this.state == 29) {
            return;
        }
        if (!this.grounded && !this.paused) {
            // Air jump: only from state 13 near the top of the jump. The current velX is kept as
            // the new speed.
            if (this.state == 13 && this.velY >= -3096) {
                this.facingRight = facingRight;
                this.setSpeedX(this.velX);
                this.velY = -16384;
                this.setFlags(16);
                this.scene.repaintEngine();
            }
            return;
        }
        this.saveState();
        if (facingRight) {
            if (!this.facingRight) {
                this.velX = -this.velX;
            }
            if (this.velX == 0) {
                this.velX = 3 << 10;
            }
        } else {
            if (this.facingRight) {
                this.velX = -this.velX;
            }
            if (this.velX == 0) {
                this.velX = -3072;
            }
        }
        this.facingRight = facingRight;
        this.velY = -16384;
        if (this.queuedAction != 1) {
            this.actionTimer = 0;
        }
        this.setFlags(13);
        this.scene.repaintEngine();
    }

    /**
     * Returns false only in the air when the asked direction equals the facing.
     */
    private final boolean canMove(final boolean b) {
        if (!this.grounded && !this.paused && b == this.facingRight) {
            return false;
        }
        if (!b) {
            return true;
        }
        return true;
    }

    private final void stopMoving() {
        this.velX = 0;
        this.setFlags(1);
        this.setSpeedX(3 << 10);
    }

    public final void setReady(final boolean ready) {
        this.ready = ready;
    }

    /** 運んでいる生物を離して落下状態に移る。離した場合 true。 */
    public final boolean triggerLink() {
        // Releases the creature as a marker and starts a knockdown fall with gravity 3096.
        if (this.state == 29 && this.linkedId > 0) {
            final Creature creature;
            (creature = (Creature) TileMap.getActiveSprite(this.linkedId)).replaceWithMarker();
            this.setFlags(27);
            this.accelY = 3096;
            this.gravity = 3096;
            return true;
        }
        return false;
    }

    /** 着地時の状態処理。 */
    private void updateAir() {
        // Runs when the sprite lands after being airborne, and on every tick while it stands on a
        // platform. It restores gravity, then resolves the landing by state.
        if (!this.wasGrounded || this.paused) {
            this.gravity = 3096;
            switch (this.state) {
                case 13:
                case 16:
                    if (!this.tryResume()) {
                        this.stopMoving();
                    }
                    break;
                case 18:
                // Landing from a run-stop or drop plays the landing animation of state 21 with
                // input off until it ends.
                case 20:
                    this.setFlags(21);
                    this.ready = false;
                    break;
                case 19:
                    this.setSpeedX(3 << 10);
                    this.setFlags(1);
                    break;
                case 22:
                    this.setFlags(1);
                    this.beginBounce();
                    break;
                case 27:
                    // Knockdown landing bounces back into a run if a cooldown is pending.
                    // Otherwise the sprite stops in state 21 with no speed.
                    if (this.cooldownTimer > 0) {
                        this.setFlags(1);
                        this.beginBounce();
                        this.ready = true;
                        break;
                    }
                    this.setFlags(21);
                    this.ready = false;
                    this.velX = 0;
                    break;
                default:
                    break;
            }
        }
        // A carried sprite that lands releases the creature and falls.
        if (this.state == 29 && this.linkedId > 0) {
            this.triggerLink();
            this.prevState = this.state;
            this.state = 13;
            this.setFrame(15);
        }
    }

    /** HUD（残り時間、進行度、エネルギー）を表示。 */
    public final void paintExtra(final Graphics graphics) {
        // HUD on a 128 by 149 area. The clock shows on 2 of every 4 ticks while flashTimer runs,
        // and moves right by 8 pixels when it reaches three digits.
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 0);
        if (this.flashTimer % 4 < 2) {
            TileMap.drawFrame(graphics, 78, 13, 14);
            final int n = (int) (this.timeLeft / 1000L);
            final int n2 = n;
            if (n < 100) {
                TileMap.drawNumber(graphics, 82, 13, n2);
            } else {
                TileMap.drawNumber(graphics, 90, 13, n2);
            }
        }
        TileMap.drawFrame(graphics, 20, 139, 12);
        TileMap.drawFrame(graphics, 108, 139, -2147483636);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(239, 72, 218);
        graphics.drawLine(36, 147, 91, 147);
        graphics.drawLine(36, 144, 91, 144);
        graphics.setColor(255, 141, 214);
        graphics.fillRect(36, 145, 56, 2);
        // Draws marker 17 for the first PlayerSprite that TileMap returns, at the same 56-pixel
        // scale as the own marker.
        final int[] array;
        final Sprite[] sprites = TileMap.getSprites(array = new int[]{0});
        int n8 = 0;
        while (n8 < array[0]) {
            if (!(sprites[n8] instanceof PlayerSprite)) {
                ++n8;
                continue;
            }
            final PlayerSprite playerSprite = (PlayerSprite) sprites[n8];
            final int frameParam = playerSprite.getFrameParam(playerSprite.manager.getTileCount() - 1);
            TileMap.drawFrame(graphics, 56 * playerSprite.getFrameParam(playerSprite.currentFrame) / frameParam + 20 + 16, 139, 17);
            break;
        }
        // Progress is byte 5 of the current waypoint over byte 5 of the last waypoint, scaled to
        // 56 pixels from x 36. For example, 50 of 100 draws at x 64.
        final int frameParam2 = this.getFrameParam(this.manager.getTileCount() - 1);
        final int progress = 56 * this.getFrameParam(this.currentFrame) / frameParam2;
        // The own marker switches between frames 18 and 29 every 3 ticks.
        if (this.animTick % 6 < 3) {
            TileMap.drawFrame(graphics, progress + 20 + 16, 139, 18);
        } else {
            TileMap.drawFrame(graphics, progress + 20 + 16, 139, 29);
        }
        ++this.animTick;
        graphics.setClip(0, 0, 128, 149);
        TileMap.drawFrame(graphics, 0, 2, 1);
        for (int i = 0; i < 8; ++i) {
            TileMap.drawFrame(graphics, 26 + i * 3, 8, 24);
        }
        TileMap.drawFrame(graphics, 49, 9, 23);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16776960);
        // The energy bar is up to 30 pixels wide. For example, 30 of 60 units draws 15 pixels.
        graphics.fillRect(25, 15, this.energy * 30 / this.maxEnergy, 3);
    }

    /** 状態を変更し、対応アニメーションを設定。 */
    public final void setFlags(final int state) {
        // prevState keeps the state being left. Some cases also set speeds, timers or input
        // besides the frame.
        this.prevState = this.state;
        this.state = state;
        switch (this.state) {
            case 1:
                this.setFrame(6);
                this.walkDistance = 0;
                return;
            case 13:
                this.setFrame(13);
                return;
            case 16:
                this.setFrame(16);
                return;
            case 18:
                this.setFrame(1);
                return;
            case 19:
                this.setFrame(3);
                return;
            case 20:
                this.setFrame(5);
                return;
            case 21:
                this.setFrame(2);
                return;
            case 22:
                this.setFrame(4);
                return;
            case 25:
                this.setFrame(5);
                if (this.velX == 0) {
                    this.setSpeedX(3 << 10);
                }
                this.actionTimer = 0;
                // Recovery ticks are 30 units divided by the current speed. For example, velX
                // -5120 gives 6 ticks, and a zero speed is first set to 3 units.
                this.recoverTimer = 30720 / Math.abs(this.velX);
                this.ready = false;
                return;
            case 26:
                this.velY = -23552;
                this.velX = 0;
                this.setFrame(16);
                this.ready = false;
                return;
            case 27:
                this.setFrame(13);
                this.velY = -22528;
                return;
            case 28:
                this.setFrame(18);
                this.velY = -9216;
                this.risingSpeed = 0;
                return;
            case 29:
                this.setFrame(18);
                return;
            case 30:
                this.setFrame(14);
                return;
            case 35:
                this.ready = false;
                // The player's score is its whole seconds left, which is added to points. A rival
                // that finishes before the sprite from getTarget() increments rivalsFinished.
                if (this.isPlayer) {
                    this.scene.score = this.getTimeSecondsLeft();
                    this.scene.points += this.scene.score;
                    return;
                }
                final PlayerSprite target;
                if ((target = this.getTarget()).state != 35) {
                    ++this.scene.rivalsFinished;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts state 18 with gravity off, stopped, sinking at 5 units per tick.
     */
    private void startRun() {
        this.setFlags(18);
        this.gravity = 0;
        this.velX = 0;
        this.velY = 5120;
        this.ready = true;
    }

    /**
     * False while frameTick is positive, the window set by waypoint kind 7.
     */
    public final boolean canBeHit() {
        if (this.frameTick <= 0) {
            return true;
        }
        return false;
    }

    /** 番号で指定された操作を実行。 */
    public final void handleCommand(final int n) {
        // Commands 0 to 3 act to the right and 7 to 10 mirror them to the left: walk, jump, air
        // jump and fast run. 12 and 13 run at 5 units, 4 starts state 18, 11 drops and 15 turns
        // input back on. Most commands turn input off.
        switch (n) {
            case 0:
                if (this.state != 1 && (this.grounded || this.paused)) {
                    this.facingRight = true;
                    this.setSpeedX(3 << 10);
                    this.setFlags(1);
                }
                this.ready = false;
                return;
            case 1:
                if (this.grounded || this.paused) {
                    this.facingRight = true;
                    if (this.velX <= 0) {
                        this.setSpeedX(3 << 10);
                    }
                    this.velY = -16384;
                    this.setFlags(13);
                }
                this.ready = false;
                return;
            case 2:
                if ((this.state == 13 || this.state == 26) && this.velY >= -3096) {
                    this.facingRight = true;
                    this.velY = -16384;
                    if (this.velX != 0) {
                        this.velX = Math.abs(this.velX);
                    } else {
                        this.velX = 5 << 10;
                    }
                    this.setFlags(16);
                }
                this.ready = false;
                return;
            case 3:
                if (this.grounded || this.paused) {
                    if (this.state == 1 && this.getFrame() == 8) {
                        return;
                    }
                    this.facingRight = true;
                    if (this.getFrame() != 8) {
                        this.actionTimer = 20;
                        this.jumpUp();
                    }
                }
                this.ready = false;
                return;
            case 4:
                if (18 != this.state) {
                    this.startRun();
                    return;
                }
                break;
            case 5:
                return;
            case 6:
                return;
            case 7:
                if (this.state != 1 && (this.grounded || this.paused)) {
                    this.facingRight = false;
                    this.setSpeedX(3 << 10);
                    this.setFlags(1);
                }
                this.ready = false;
                return;
            case 8:
                if (this.grounded || this.paused) {
                    this.facingRight = false;
                    if (this.velX >= 0) {
                        this.setSpeedX(3 << 10);
                    }
                    this.velY = -16384;
                    this.setFlags(13);
                }
                this.ready = false;
                return;
            case 9:
                // Unlike command 2, the left air jump keeps velX as it is and leaves ready
                // untouched.
                if (this.state != 13 && this.state != 26 || this.velY < -3096) {
                    break;
                }
                this.facingRight = false;
                this.velY = -16384;
                if (this.velX != 0) {
                    this.setSpeedX(this.velX);
                } else {
                    this.setSpeedX(5 << 10);
                }
                this.setFlags(16);
                return;
            case 10:
                if (this.grounded || this.paused) {
                    if (this.state == 1 && this.getFrame() == 8) {
                        return;
                    }
                    this.facingRight = false;
                    if (this.getFrame() != 8) {
                        this.actionTimer = 20;
                        this.jumpUp();
                    }
                }
                this.ready = false;
                return;
            case 11:
                if (this.state == 18) {
                    this.setFlags(20);
                    this.velY = 10240;
                }
                this.ready = false;
                return;
            case 12:
                if (this.grounded || this.paused) {
                    if (this.state == 1 && this.getFrame() == 7) {
                        return;
                    }
                    this.facingRight = true;
                    this.setSpeedX(5 << 10);
                    this.setFlags(1);
                    this.setFrame(7);
                }
                this.ready = false;
                return;
            case 13:
                if (this.grounded || this.paused) {
                    if (this.state == 1 && this.getFrame() == 7) {
                        return;
                    }
                    this.facingRight = false;
                    this.setSpeedX(5 << 10);
                    this.setFlags(1);
                    this.setFrame(7);
                }
                this.ready = false;
                return;
            case 14:
                return;
            case 15:
                this.ready = true;
                break;
            default:
                break;
        }
    }

    /** ENERGY を加算。 */
    public final void addEnergy(final int n) {
        // Amounts are in whole units. For example, 3 adds 3072, and the total is capped at 61440.
        this.energy += n << 10;
        if (this.energy > this.maxEnergy) {
            this.energy = this.maxEnergy;
        }
    }

    private void drainEnergy(final int amount) {
        if (this.energy > 0) {
            // Always takes 20480, 20 whole units, and restarts the 20-tick window. Running empty
            // ends the lock.
            this.energy -= 20480;
            this.actionTimer = 20;
            if (this.energy <= 0) {
                this.energy = 0;
                if (this.actionTimer > 0) {
                    this.lockInput = false;
                }
            }
        }
    }

    /** 残り時間（秒、切り上げ）。 */
    public final int getTimeSecondsLeft() {
        // Rounds up: 1 ms gives 1, 1000 gives 1, 1001 gives 2, and 0 gives 0.
        return (this.timeLeft + 1000 - 1) / 1000;
    }

    private int getFrameParam(final int n) {
        final byte[] tileData;
        // Byte 5 of a waypoint, read unsigned here. Kind 7 reads it signed as the waypoint order.
        return ResourceReader.readUnsignedInt(tileData = this.manager.getTileData(n), 5, 1);
    }

    public final void triggerGoal() {
        // A timed-out sprite cannot enter state 26.
        if (this.state != 36) {
            this.setFlags(26);
        }
    }

    /**
     * Opens a 45-tick fast window with action 1 queued. A walking sprite switches to the fast
     * frame at once.
     */
    public final void boost() {
        if (this.state == 36) {
            return;
        }
        if (this.state == 1 && this.getFrame() != 8) {
            this.jumpUp();
        }
        this.actionTimer = 45;
        this.queuedAction = 1;
    }

    public final void startKnockdown() {
        this.setFlags(27);
        if (this.velX == 0) {
            this.setSpeedX(3 << 10);
        }
    }

    /**
     * The sprite is carried: it faces right, stops and rises in state 28 with input off until
     * flight starts.
     */
    public final void attachTo(final int linkedId) {
        this.facingRight = true;
        this.velX = 0;
        this.setFlags(28);
        this.ready = false;
        this.linkedId = linkedId;
    }

    public final void setTimeLeft(final int timeLeft) {
        this.timeLeft = timeLeft;
    }

    /** 残り時間を加算し、表示を点滅させる。 */
    public final void addTime(final int n) {
        this.timeLeft += n;
        this.flashTimer = 10;
    }

    /**
     * Drops any carried creature, then follows the given target in state 30.
     */
    public final void followTarget(final int n, final int targetId) {
        this.targetId = targetId;
        if (this.state == 29) {
            final Creature creature;
            (creature = (Creature) TileMap.getActiveSprite(this.linkedId)).replaceWithMarker();
        }
        this.setFlags(30);
    }

    /**
     * Knockdown that starts with no vertical speed, under gravity 3096.
     */
    public final void dropDown() {
        this.startKnockdown();
        this.velY = 0;
        this.gravity = 3096;
        this.accelY = 3096;
    }

    /** ゴール状態に移る。 */
    public final void respawn() {
        // Enters finish state 35, which stops the clock and input and records the score. It resets
        // the finish sequence and ends any fast window.
        this.setFlags(35);
        this.finishPhase = 0;
        this.actionTimer = 0;
    }
}
