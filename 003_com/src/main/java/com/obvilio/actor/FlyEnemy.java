/*
 * Implements a family of small actors in one class whose behaviour is chosen by the numeric type,
 * with a switch on type in reset, loadData, update, think and the collision hooks. loadData reads
 * optional spawn-record bytes at offsets 7 and 8 to pick modes, speeds or ranges, and keeps the
 * whole record for types that use it later. Each tick, update integrates motion and runs the wall
 * probes for type 4, while think drives the type's state through the shared phase, timer and other
 * fields. Most cases test overlap with the player and then call player methods such as onHit,
 * onEvent or resetPosition. Several types spawn further actors through the scene, and collected
 * items finish by flying to a point relative to the view and killing themselves.
 */
package com.obvilio.actor;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.ByteReader;
import com.obvilio.util.TextRenderer;

/**
 * Actor that covers many simple enemy and item types. The concrete role is
 * selected by the {@link #type} passed to the constructor, and every per-tick
 * method (updateMotion) and the AI method (think) switch on it.
 */
public final class FlyEnemy extends Sprite {
    /**
     * Per-type state of think, cleared to 0 by reset and loadData; for type 7, loadData sets it to
     * 0, 10 or 20 from the spawn mode.
     */
    private int phase;
    /**
     * Per-type tick counter: drives the swaying of types 7, 11 and 13, the attack cadence of types
     * 5 and 8, the 24-tick acceleration cycle of type 18, and the remaining hit count of a linked
     * type 29 copy.
     */
    private int timer;

    /**
     * Sets defaults that stay until reset or loadData overwrite them; rangeShift 4 and rangeSize
     * 16 are type 11's sway values unless its spawn record overrides them, and targetOffsetX/Y 30
     * is the pixel point from the view origin that moveToTarget aims at.
     */
    public FlyEnemy(int flyEnemyType, GameCanvas gameCanvas) {
        super(flyEnemyType, gameCanvas);
        this.phase = 0;
        this.rangeShift = 4;
        this.rangeSize = 16;
        this.tickCount = 0;
        this.stateMachine = 0;
        this.bounceCount = 0;
        this.targetOffsetX = 30;
        this.targetOffsetY = 30;
    }

    @Override
    public final void reset() {
        // The base reset runs first, so the per-type values below overwrite its defaults.
        super.reset();
        this.phase = 0;
        this.timer = 0;
        this.packetData = null;
        this.velY = 0;
        this.velX = 0;
        this.tickCount = 0;
        // Only the listed types need more than the common clearing above; rangeSize and rangeShift
        // are untouched here, so type 11 keeps the sway values loadData gave it.
        switch (this.type) {
            case 4:
                // The inset is counted from the box's left edge: with boxLeft -8 it becomes 8 -
                // (-8) = 16.
                this.wallInset = 8 - this.boxLeft;
                setCode(1);
                this.attackMode = 0;
                this.attackFlag = false;
                return;
            case 10:
                this.stateMachine = 0;
                setCode(0);
                return;
            case 11:
                return;
            case 12:
                // Unlike loadData, reset does not negate velX after setSpeed.
                setSpeed(2048);
                return;
            case 18:
                // Type 18 restarts with velX 19456, velY 4096 and accelY 2048; think then swings
                // both accelerations in a 24-tick cycle.
                this.accelY = 2048;
                this.accelX = 0;
                this.velY = 4096;
                this.velX = 19456;
                return;
            case 29:
                this.linkState = 0;
                this.linkedActor = null;
                return;
            case 34:
                setCode(0);
                this.loop = false;
                return;
            case 35:
                this.counter = 0;
                this.loop = false;
                this.depth = 1;
                return;
            case 42:
                setCode(0);
                // Reset aims type 42 at (210, 5) pixels from the view origin, while loadData aims
                // it at (210, 30).
                this.targetOffsetX = 210;
                this.targetOffsetY = 5;
                return;
            case 44:
                this.targetId = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Returns true on each path that completes. It runs the base parse first, clears the same
     * state as reset, sets depth 1, and records the spawn position as baseX/baseY, the centre used
     * by the swaying types.
     */
    public final boolean loadData(byte[] bs) {
        super.loadData(bs);
        this.phase = 0;
        this.timer = 0;
        this.packetData = null;
        this.velY = 0;
        this.velX = 0;
        this.tickCount = 0;
        this.depth = 1;
        this.baseX = this.posX;
        this.baseY = this.posY;
        switch (this.type) {
            case 4:
                this.wallInset = 8;
                setCode(1);
                this.attackMode = 0;
                this.attackFlag = false;
                return true;
            case 5:
                // Type 5 keeps the spawn record so each type 6 actor it spawns can be loaded from
                // the same bytes.
                this.packetData = bs;
                return true;
            case 7:
                this.depth = 11;
                this.baseY = this.posY;
                setMoveRight();
                // Byte 7 picks the start: 0 drifts with velX -5120 in phase 0, 1 stands still in
                // phase 10, and 2 enters phase 20 with a speed from byte 8; any other value keeps
                // phase 0 and skips the velX assignment.
                int mode = 0;
                try {
                    if (bs.length > 7) {
                        // A record of length 7 or less keeps mode 0; a read failure is printed and
                        // also leaves mode 0.
                        mode = ByteReader.readSigned(bs, 7, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switch (mode) {
                    case 0:
                        this.velX = -5120;
                        this.phase = 0;
                        break;
                    case 1:
                        this.velX = 0;
                        this.phase = 10;
                        break;
                    case 2:
                        this.phase = 20;
                        int speed = 5120;
                        try {
                            if (bs.length > 8) {
                                // Byte 8 is pixels per tick scaled by 1024: a value of 3 gives
                                // 3072. The sign then follows forward and is negative when forward
                                // is true.
                                speed = ByteReader.readSigned(bs, 8, 1) << 10;
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        if (this.forward) {
                            this.velX = -speed;
                            break;
                        } else {
                            this.velX = speed;
                            break;
                        }
                }
                return true;
            case 10:
                this.stateMachine = 0;
                setCode(0);
                return true;
            case 11:
                this.bounceCount = 0;
                // Byte 7 sets how type 11 sways. Mode 0 sets rangeSize 1, which makes think skip
                // the position update. Other modes derive rangeSize from byte 8 as b*4096/5120, so
                // b*4/5 truncated: b = 10 gives 8. Mode 1 uses shift 0, and any other mode uses
                // half the size, so 8 gives shift 4.
                int rangeMode = 0;
                if (bs.length > 7) {
                    rangeMode = ByteReader.readSigned(bs, 7, 1);
                }
                if (rangeMode == 0) {
                    this.rangeSize = 1;
                    return true;
                } else if (rangeMode == 1) {
                    this.rangeSize = ((ByteReader.readSigned(bs, 8, 1) << 10) << 2) / 5120;
                    this.rangeShift = 0;
                    return true;
                } else {
                    this.rangeSize = ((ByteReader.readSigned(bs, 8, 1) << 10) << 2) / 5120;
                    this.rangeShift = this.rangeSize / 2;
                    return true;
                }
            case 12:
                setSpeed(2048);
                // velX is negated after setSpeed, so these types move opposite to the velocity
                // setSpeed produced.
                this.velX = -this.velX;
                return true;
            case 13:
                setSpeed(-3072);
                this.velX = -this.velX;
                return true;
            case 17:
                // Type 17's record is read again in think, where bits 128 and 64 of byte 5 choose
                // its launch direction.
                this.packetData = bs;
                return true;
            case 18:
                this.accelY = 2048;
                this.accelX = 0;
                this.velY = 4096;
                this.velX = 19456;
                return true;
            case 29:
                this.linkState = 0;
                this.linkedActor = null;
                return true;
            case 34:
                this.loop = false;
                return true;
            case 35:
                this.counter = 0;
                this.loop = false;
                this.depth = 1;
                return true;
            case 42:
                // Byte 7 is the time amount and byte 8 the mode: in think, 0 sets the player's
                // time and any other value adds to it.
                this.param1 = ByteReader.readSigned(bs, 7, 1);
                this.param2 = ByteReader.readSigned(bs, 8, 1);
                this.targetOffsetX = 210;
                this.targetOffsetY = 30;
                setCode(1);
                return true;
            case 44:
                this.targetId = 0;
                return true;
            default:
                return true;
        }
    }

    /**
     * integrate runs first and the step is added only after the type 4 wall probes. For type 4, a
     * probe result of 2 on either side restarts animation 1, and if a dash (attackMode 2) is
     * running it is ended back to hovering mode 0 with velX 0.
     */
    public final void update() {
        integrate();
        int i = this.type;
        switch (i) {
            case 4:
                int probeLeft = checkLeftWall();
                if (probeLeft == 2) {
                    setCode(1);
                    if (this.attackMode == 2) {
                        this.attackMode = 0;
                        this.velX = 0;
                    }
                }
                int probeRight = checkRightWall();
                if (probeRight == 2) {
                    setCode(1);
                    if (this.attackMode == 2) {
                        this.attackMode = 0;
                        this.velX = 0;
                    }
                }
                break;
        }
        // Besides this step, think writes posX/posY directly for several types, as does
        // moveToTarget.
        this.posX += this.stepX;
        this.posY += this.stepY;
    }

    /**
     * Runs the current type's per-tick behaviour; types without a case do nothing. Most cases
     * fetch the player with getPlayer, test overlap, and then change their own phase or call into
     * the player.
     */
    public final void think() {
        switch (this.type) {
            case 1: {
                // Type 1 copies the player's position and facing, and restarts animation 0 only on
                // the tick the facing changes.
                Sprite player = getPlayer();
                this.posX = player.posX;
                this.posY = player.posY;
                if (this.forward != player.forward) {
                    this.forward = player.forward;
                    setCode(0);
                    return;
                }
                return;
            }
            case 4: {
                Player2 player = getPlayer();
                // Type 4 modes: 0 hovers with constant velY -9216 and checks whether to turn; 1
                // waits for the turn animation; 2 is the dash, ended by a wall in update; 3 rises
                // faster after markAttacking and leaves once off-screen.
                switch (this.attackMode) {
                    case 0:
                        if (this.attackFlag) {
                            this.attackMode = 3;
                            break;
                        }
                        this.accelY = 0;
                        if (this.velY != -9216) {
                            this.velY = -9216;
                        }
                        // Turning needs more than 32 px of horizontal distance (32768 units). Up
                        // to 96 px (98304) it also needs posY - player.posY to be at most 60012,
                        // which is 46080 + 13932 from the constant expression; beyond that it
                        // turns unconditionally. Example: a distance of 50000 with posY 70000
                        // above the player's value does not turn.
                        int distanceX = Math.abs(player.posX - this.posX);
                        if (Math.abs(distanceX) >= 32768) {
                            if (distanceX < 98304) {
                                if (this.posY - player.posY <= (-((-15360) * 3) - (-13932))) {
                                    turnAway(player);
                                }
                            } else {
                                turnAway(player);
                            }
                        }
                        // Contact damage is dealt here only in mode 0.
                        if (player.canBeHurt() && player.collidesWith(this)) {
                            player.onHit(this);
                        }
                        break;
                    case 1:
                        // The dash starts when the turn animation ends, toward the side the player
                        // is on at that moment.
                        if (isFrameEnd()) {
                            if (player.posX > this.posX) {
                                dash(true);
                            } else {
                                dash(false);
                            }
                        }
                        break;
                    case 3:
                        this.accelY = 0;
                        if (this.velY != -18432) {
                            this.velY = -18432;
                        }
                        if (!this.visible) {
                            removeFromScene();
                        }
                        break;
                }
                switch (this.attackMode) {
                    case 0:
                    case 3:
                        // The box edges are converted to pixels by >> 10, and scan checks the line
                        // along the top edge. In modes 0 and 3, a false result also calls
                        // turnAway.
                        int left = (this.posX >> 10) + this.boxLeft;
                        int right = (this.posX >> 10) + this.boxRight;
                        int top = (this.posY >> 10) + this.boxTop;
                        setSolidTypes(null);
                        if (!scan(left, top, right, top, 16, 0, new int[]{0})) {
                            turnAway(player);
                        }
                        break;
                }
                checkPlayerHit();
                return;
            }
            case 5: {
                Sprite player = getPlayer();
                if (this.phase == 0) {
                    // Activates once posX is at most 240 px (245760) greater than the player's,
                    // which includes any position to its left. timer starts at 15, so the first
                    // attack comes two ticks later and later ones every 17 ticks.
                    if (this.posX - player.posX <= 245760) {
                        this.timer = 15;
                        this.phase = 1;
                        return;
                    }
                    return;
                }
                // Once active, it is pinned vertically by zeroing acceleration, velocity and step,
                // and it hurts on contact each tick.
                this.accelY = 0;
                this.velY = 0;
                this.stepY = 0;
                hurtPlayer();
                this.timer++;
                if (this.timer > 16) {
                    setCode(1);
                    this.timer = 0;
                }
                if (getFrameIndex() != 1 || !isFrameEnd()) {
                    return;
                }
                // bounceCount toggles 0, 1, 0 at each end of frame 1, so animation 0 restarts on
                // every second one; a type 6 actor is spawned at each of these ends.
                if (this.bounceCount != 0) {
                    setCode(0);
                    this.bounceCount = 0;
                } else {
                    this.bounceCount++;
                }
                DirectionalSprite bee = (DirectionalSprite) this.scene.spawnActor(6, -1);
                // The message is printed only when the spawn and the record both exist but
                // loadData returns false.
                if (bee == null || this.packetData == null || bee.loadData(this.packetData)) {
                    return;
                }
                System.out.println("create bee failed!");
                return;
            }
            case 7: {
                Player2 player = getPlayer();
                switch (this.phase) {
                    case 0:
                        // The centerOffset result is scaled by 8 pixels (<< 3) and then to
                        // position units (<< 10), around baseY.
                        this.posY = this.baseY + ((TextRenderer.centerOffset(this.timer, 4, 16) << 3) << 10);
                        this.timer++;
                        if (player.collidesWith(this)) {
                            this.phase = 1;
                            // onEvent receives type 7 and this actor's scene index.
                            player.onEvent(7, Scene.indexOfActor(this));
                        }
                        // An untouched actor is removed once it is left of viewX and not visible.
                        if (this.posX < this.screen.getEngine().viewX && !this.visible) {
                            removeFromScene();
                            return;
                        }
                        return;
                    case 1:
                        // Swaying continues only while posY is greater than baseY. After tickCount
                        // passes 30 the player is reset and phase 2 begins.
                        if (this.posY > this.baseY) {
                            this.posY = this.baseY + ((TextRenderer.centerOffset(this.timer, 4, 16) << 3) << 10);
                            this.timer++;
                        }
                        this.tickCount++;
                        if (this.tickCount > 30) {
                            player.resetPosition();
                            this.phase = 2;
                            return;
                        }
                        return;
                    case 2:
                        // Phase 2 has no vertical motion and prints a message when it leaves on
                        // becoming invisible.
                        this.accelY = 0;
                        this.velY = 0;
                        if (!this.visible) {
                            System.out.println("\u6211\u662f\u5927\u96d5\uff0c\u6211\u8d70\u5566\uff5e\uff5e\uff01\uff0188");
                            removeFromScene();
                            return;
                        }
                        return;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                    default:
                        return;
                    // Phase 10 stands still until touched, then continues as phase 1 with a fresh
                    // tickCount and velX -5120.
                    case 10:
                        this.velX = 0;
                        this.velY = 0;
                        this.accelY = 0;
                        if (player.collidesWith(this)) {
                            this.phase = 1;
                            this.tickCount = 0;
                            this.velX = -5120;
                            player.onEvent(7, Scene.indexOfActor(this));
                            return;
                        }
                        return;
                    // Like phase 1, but it holds completely still while counting.
                    case 11:
                        this.velX = 0;
                        this.velY = 0;
                        this.accelY = 0;
                        this.tickCount++;
                        if (this.tickCount > 30) {
                            player.resetPosition();
                            this.phase = 2;
                            this.velX = -5120;
                            return;
                        }
                        return;
                    // Phase 20 keeps the horizontal speed set by loadData, with vertical motion
                    // zeroed, until it is touched.
                    case 20:
                        this.accelY = 0;
                        this.velY = 0;
                        if (player.collidesWith(this)) {
                            this.phase = 21;
                            player.onEvent(7, Scene.indexOfActor(this));
                            return;
                        }
                        return;
                    // After tickCount passes 30 the player is reset, and the actor moves off with
                    // velX -5120 in phase 2.
                    case 21:
                        this.accelY = 0;
                        this.velY = 0;
                        this.tickCount++;
                        if (this.tickCount > 30) {
                            player.resetPosition();
                            this.phase = 2;
                            this.velX = -5120;
                            return;
                        }
                        return;
                }
            }
            case 8:
                // Type 8 attacks every 74 ticks: when timer exceeds 73, animation 1 restarts. It
                // hurts only during frame 1 and returns to animation 0 when that frame ends.
                this.timer++;
                if (this.timer > 73) {
                    setCode(1);
                    this.timer = 0;
                }
                if (getFrameIndex() == 1) {
                    hurtPlayer();
                    if (isFrameEnd()) {
                        setCode(0);
                    }
                }
                checkPlayerHit();
                return;
            case 10: {
                // Type 10 cycle: state 0 waits for the first animation, then runs 2, 3, 1, 2 and
                // so on, with state 1 waiting until timer reaches 20.
                switch (this.stateMachine) {
                    case 0:
                        if (isFrameEnd()) {
                            this.stateMachine = 2;
                            this.timer = 0;
                            setCode(1);
                        }
                        break;
                    case 1:
                        if (this.timer >= 20) {
                            this.stateMachine = 2;
                            this.timer = 0;
                            setCode(1);
                        }
                        this.timer++;
                        break;
                    case 2:
                        if (isFrameEnd()) {
                            this.stateMachine = 3;
                            this.timer = 0;
                            setCode(2);
                            // The spawned type 35 is placed at this actor's position; think
                            // removes type 35 when its animation ends.
                            Sprite spawned = this.scene.spawnActor(35, -1);
                            if (spawned != null) {
                                spawned.posX = this.posX;
                                spawned.posY = this.posY;
                            }
                        }
                        break;
                    case 3:
                        if (isFrameEnd()) {
                            this.stateMachine = 1;
                            setCode(3);
                            this.timer = 0;
                        }
                        Sprite player = getPlayer();
                        int dx;
                        // Within 80 px vertically (81920), and with posX - player.posX strictly
                        // between 0 and 81920, the player is put into flying; this is retried on
                        // every tick of state 3.
                        if (Math.abs(this.posY - player.posY) < 81920 && (dx = this.posX - player.posX) > 0 && dx < 81920) {
                            ((Player2) player).startFlying();
                        }
                        break;
                    case 4:
                        // State 4 is entered only through startAttack and removes the actor when
                        // its animation ends.
                        if (isFrameEnd()) {
                            removeFromScene();
                        }
                        break;
                    default:
                        break;
                }
                checkPlayerHit();
                return;
            }
            case 11: {
                Player2 player = getPlayer();
                switch (this.phase) {
                    case 0:
                        // With rangeSize 1, posX stays fixed; otherwise posX = baseX +
                        // centerOffset(timer, rangeShift, rangeSize) * 5120, so it moves in
                        // 5-pixel steps.
                        if (this.rangeSize > 1) {
                            this.posX = this.baseX + (TextRenderer.centerOffset(this.timer, this.rangeShift, this.rangeSize) * 5120);
                        }
                        this.timer++;
                        // Touching sends onEvent with this actor's type and moves to phase 1,
                        // where think no longer moves it.
                        if (player.collidesWith(this)) {
                            player.onEvent(this.type, Scene.indexOfActor(this));
                            this.phase = 1;
                            return;
                        }
                        return;
                    case 1:
                    default:
                        return;
                    // Phase 2 keeps swaying and returns to phase 0 once bounceCount passes 50.
                    case 2:
                        if (this.rangeSize > 1) {
                            this.posX = this.baseX + (TextRenderer.centerOffset(this.timer, this.rangeShift, this.rangeSize) * 5120);
                        }
                        this.timer++;
                        this.bounceCount++;
                        if (this.bounceCount > 50) {
                            this.phase = 0;
                            return;
                        }
                        return;
                }
            }
            case 12: {
                // Type 12 alternates every 11 ticks between a slow phase (setSpeed 2048, animation
                // 0) and a fast phase (setSpeed 10240, animation 1), reversing velX at each
                // switch.
                switch (this.phase) {
                    case 0:
                        this.timer++;
                        if (this.timer > 10) {
                            this.phase = 1;
                            this.timer = 0;
                            setCode(1);
                            setSpeed(10240);
                            this.velX = -this.velX;
                        }
                        break;
                    case 1:
                        this.timer++;
                        if (this.timer > 10) {
                            this.phase = 0;
                            this.timer = 0;
                            setCode(0);
                            setSpeed(2048);
                            this.velX = -this.velX;
                        }
                        break;
                    default:
                        break;
                }
                Player2 player = getPlayer();
                // Touching hurts a player that can be hurt and otherwise removes this actor.
                // Untouched, it is removed once it has passed the player's posX in its direction
                // of travel and is not visible.
                if (player.collidesWith(this)) {
                    if (player.canBeHurt()) {
                        player.onHit(this);
                        return;
                    } else {
                        removeFromScene();
                        return;
                    }
                } else if (this.velX < 0) {
                    if (this.posX >= player.posX || this.visible) {
                        return;
                    }
                    removeFromScene();
                    return;
                } else if (this.posX <= player.posX || this.visible) {
                    return;
                } else {
                    removeFromScene();
                    return;
                }
            }
            case 13: {
                switch (this.phase) {
                    case 0:
                        // Type 13 sways around baseY by centerOffset(timer, 7, 30) times 4096 (<<
                        // 12).
                        this.posY = this.baseY + (TextRenderer.centerOffset(this.timer, 7, 30) << 12);
                        this.timer++;
                        Player2 player = getPlayer();
                        if (player.collidesWith(this)) {
                            // onHit is called here without a canBeHurt check; animation 1 then
                            // plays once before phase 0 resumes.
                            player.onHit(this);
                            this.phase = 1;
                            setCode(1);
                            return;
                        } else if (this.velX < 0) {
                            if (this.posX >= player.posX || this.visible) {
                                return;
                            }
                            removeFromScene();
                            return;
                        } else if (this.posX <= player.posX || this.visible) {
                            return;
                        } else {
                            removeFromScene();
                            return;
                        }
                    case 1:
                        if (isFrameEnd()) {
                            this.phase = 0;
                            setCode(0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 14: {
                Player2 player = getPlayer();
                // Hangs still until player.posY - posY is at most 163840 (160 px) and it is
                // visible, then falls with accelY 3096.
                if (this.phase == 0) {
                    this.accelY = 0;
                    this.velY = 0;
                    this.stepY = 0;
                    if (player.posY - this.posY <= 163840) {
                        if (this.visible) {
                            this.phase = 1;
                            this.accelY = 3096;
                        }
                    }
                } else if (this.posY > player.posY) {
                    if (!this.visible) {
                        removeFromScene();
                    }
                }
                if (player.canBeHurt() && player.collidesWith(this)) {
                    player.onHit(this);
                    return;
                }
                return;
            }
            case 15:
                hurtPlayer();
                return;
            case 16:
            case 19:
            case 21:
            case 22:
            case 24:
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 43:
            case 45:
            case 46:
            default:
                return;
            case 17: {
                // Type 17 launches once, on first touch, at 16384 per tick. On frame 0 it launches
                // horizontally, where bit 128 of record byte 5 picks negative x. On other frames
                // it launches vertically, where bit 64 picks positive y. Afterwards checkHits runs
                // each tick.
                if (this.phase == 0) {
                    Player2 player = getPlayer();
                    if (player.collidesWith(this)) {
                        this.phase = 1;
                        if (getFrameIndex() == 0) {
                            if ((this.packetData[5] & 128) != 0) {
                                this.velX = -16384;
                                return;
                            } else {
                                this.velX = 16384;
                                return;
                            }
                        } else if ((this.packetData[5] & 64) != 0) {
                            this.velY = 16384;
                            return;
                        } else {
                            this.velY = -16384;
                            return;
                        }
                    }
                    return;
                }
                checkHits();
                return;
            }
            case 18: {
                // timer cycles 0 to 23. accelY falls by 341 on ticks 0–11 and rises on 12–23.
                // accelX falls on 0–5 and 18–23 and rises on 6–17. Each acceleration is therefore
                // back at its start after a full cycle (12 × 341 = 4092 each way).
                if (this.timer < 12) {
                    this.accelY -= 341;
                } else {
                    this.accelY += 341;
                }
                if (this.timer >= 18 || this.timer < 6) {
                    this.accelX -= 341;
                } else {
                    this.accelX += 341;
                }
                Sprite player = getPlayer();
                // Removed once its posY exceeds the player's and it is not visible.
                if (this.posY > player.posY && !this.visible) {
                    removeFromScene();
                }
                this.timer++;
                this.timer %= 24;
                return;
            }
            case 20: {
                Player2 player = getPlayer();
                // In subState 0, touching spawns a fresh type 20 in subState 1, passes its scene
                // index to mountVehicle, and removes this actor. If the spawn fails, it stays and
                // prints a message.
                switch (this.subState) {
                    case 0:
                        if (player.collidesWith(this)) {
                            FlyEnemy vehicle = (FlyEnemy) this.scene.spawnActor(20, -1);
                            if (vehicle != null) {
                                vehicle.subState = 1;
                                player.mountVehicle(Scene.indexOfActor(vehicle));
                                removeFromScene();
                                return;
                            }
                            System.out.println("no fly blacket add to scene");
                            return;
                        }
                        return;
                    // subState 1 sits at the player's position plus the player's velocity. From
                    // timer 60 on, boardVehicle is called on every tick.
                    case 1:
                        this.posX = player.velX + player.posX;
                        this.posY = player.velY + player.posY;
                        this.timer++;
                        if (this.timer >= 60) {
                            player.boardVehicle();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 23: {
                Player2 player = getPlayer();
                // First touch calls onHit without a canBeHurt check and plays animation 1. When it
                // ends, velX becomes -14336 if forward is true and 14336 otherwise.
                if (this.phase == 0) {
                    if (player.collidesWith(this)) {
                        this.setCode(1);
                        this.phase = 1;
                        player.onHit(this);
                    }
                } else if (this.isFrameEnd()) {
                    if (this.forward) {
                        this.velX = -14336;
                    } else {
                        this.velX = 14336;
                    }
                    this.setCode(0);
                    this.phase = 0;
                }
                // Removal requires timer above 30 and the actor being not visible.
                if (this.timer > 30 && !this.visible) {
                    this.removeFromScene();
                }
                this.timer++;
                return;
            }
            case 25: {
                Player2 player = getPlayer();
                if (this.phase == 0) {
                    if (player.collidesWith(this)) {
                        // Adds 20 energy on touch, then flies off through moveToTarget.
                        player.addEnergy(20);
                        this.phase = 1;
                        return;
                    }
                    return;
                }
                moveToTarget();
                return;
            }
            case 26: {
                Player2 player = getPlayer();
                if (this.phase == 0) {
                    if (player.collidesWith(this)) {
                        // Adds 10 gauge on touch, then flies off through moveToTarget.
                        player.addGauge(10);
                        this.phase = 1;
                        return;
                    }
                    return;
                }
                moveToTarget();
                return;
            }
            case 27: {
                // Checks every Player2 in the scene, not only the one from getPlayer; takeActors
                // stores the number of valid entries in count[0].
                int[] count = {0};
                Sprite[] actors = Scene.takeActors(count);
                for (int i = 0; i < count[0]; i++) {
                    if (actors[i] instanceof Player2) {
                        Player2 player = (Player2) actors[i];
                        if (player.collidesWith(this)) {
                            player.resetPosition();
                        }
                    }
                }
                return;
            }
            case 28: {
                switch (getFrameIndex()) {
                    case 0:
                        // On frame 0 with timer at or below zero, each overlapping Player2 that
                        // can be hurt loses its rider through detachRider, and animation 1 starts.
                        // When frame 1 ends, timer returns to 0.
                        if (this.timer <= 0) {
                            int[] count = {0};
                            Sprite[] actors = Scene.takeActors(count);
                            for (int i = 0; i < count[0]; i++) {
                                if (actors[i] instanceof Player2) {
                                    Player2 player = (Player2) actors[i];
                                    if (player.collidesWith(this) && player.canBeHurt()) {
                                        player.detachRider();
                                        setCode(1);
                                    }
                                }
                            }
                            return;
                        }
                        this.timer--;
                        return;
                    case 1:
                        if (isFrameEnd()) {
                            setCode(0);
                            this.timer = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 29: {
                Player2 player = getPlayer();
                switch (this.linkState) {
                    case 0:
                        // When a player that can be hurt touches it, this free copy removes itself
                        // and spawns a linked copy whose bottom sits 10 px above the player's top.
                        // Example: boxBottom 8 and player.boxTop -32 give -10 - 8 - 32 = -50 px,
                        // which is -51200 units. The copy's timer of 11 is its hit count.
                        if (player.collidesWith(this) && player.canBeHurt()) {
                            removeFromScene();
                            FlyEnemy linkedCopy = (FlyEnemy) this.scene.spawnActor(29, -1);
                            if (linkedCopy == null) {
                                return;
                            }
                            linkedCopy.posY = player.posY + ((-10 - this.boxBottom + player.boxTop) << 10);
                            linkedCopy.linkState = 1;
                            linkedCopy.linkedActor = player;
                            linkedCopy.timer = 11;
                            linkedCopy.setCode(1);
                            return;
                        }
                        return;
                    case 1:
                        // Follows the linked player's x. While the player is falling or fired, it
                        // stays pinned above the head. Otherwise, each tick it overlaps a player
                        // with negative velY, that velY is reversed and one hit is used up; at
                        // zero it unlinks and removes itself.
                        Player2 linked = (Player2) this.linkedActor;
                        this.posX = linked.posX;
                        if (linked.falling || linked.fired) {
                            this.posY = linked.posY + ((-10 - this.boxBottom + linked.boxTop) << 10);
                            return;
                        }
                        if (linked.collidesWith(this) && linked.velY < 0) {
                            linked.velY = -linked.velY;
                            this.timer--;
                            if (this.timer <= 0) {
                                this.linkedActor = null;
                                removeFromScene();
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 34:
                // Types 34 and 35 exist only for one run of their animation.
                if (isFrameEnd()) {
                    removeFromScene();
                    System.out.println("88~~");
                    return;
                }
                return;
            case 35:
                if (isFrameEnd()) {
                    removeFromScene();
                    return;
                }
                return;
            case 42: {
                Player2 player = getPlayer();
                if (this.phase == 0) {
                    if (player.collidesWith(this)) {
                        // param1 is masked to 0–255 and then multiplied by 1000: a byte of 30
                        // gives 30000, and a byte of -1 gives 255000.
                        if (this.param2 == 0) {
                            player.setTimeLeft((this.param1 & 255) * 1000);
                        } else {
                            player.addTime((this.param1 & 255) * 1000);
                        }
                        this.phase = 1;
                        setCode(0);
                        return;
                    }
                    return;
                }
                moveToTarget();
                return;
            }
            case 44:
                // Removed when GameScreen.matchKey accepts targetId against pollKey's result.
                // Velocity is zeroed each tick, so it does not move.
                int stageId = this.screen.getEngine().pollKey();
                if (GameScreen.matchKey(this.targetId, stageId)) {
                    removeFromScene();
                }
                this.velX = 0;
                this.velY = 0;
                return;
        }
    }

    /**
     * Passed with rangeShift to centerOffset for type 11's sway; a value of 1 disables the sway.
     */
    private int rangeSize;
    private int rangeShift;

    /** Reset with the actor, otherwise unused. */
    private int counter;
    /** Ticks counted while the player is held (type 7). */
    private int tickCount;
    /** 动画状态机 */
    private int stateMachine;
    /**
     * Toggle for type 5's spawn cadence and tick counter for type 11's phase 2.
     */
    private byte bounceCount;
    /** 是否在攻击状态 */
    private boolean attackFlag;
    /** 攻击模式 */
    private int attackMode;

    /**
     * Key compared with the engine's stage id on every tick (type 44);
     * on a match {@link #land()} is called.
     */
    private int targetId;

    /**
     * Spawn record kept by types 5 and 17; reset and loadData null it before those types store it.
     */
    private byte[] packetData;
    /**
     * Type 42's record bytes 7 and 8: the time amount, and whether it sets (0) or adds.
     */
    private int param1;
    private int param2;

    /** Base position (x). */
    private int baseX;
    /** Base position (y). */
    private int baseY;

    /**
     * Type 20's mode, 0 for pickup and 1 for following. reset and loadData do not clear it, so the
     * spawner sets it after spawnActor.
     */
    private int subState;
    /**
     * Type 29's mode, 0 for free and 1 for attached to linkedActor.
     */
    private int linkState;
    /** Player this actor follows (type 29). */
    private Sprite linkedActor;

    /** 敌人目标偏移量 */
    private int targetOffsetX;
    /**
     * Vertical pixel offset from viewY used by moveToTarget, which shifts it by 10.
     */
    private int targetOffsetY;

    /**
     * Only type 4 reacts: its next mode-0 tick in think switches to mode 3.
     */
    public final void markAttacking() {
        switch (this.type) {
            case 4:
                this.attackFlag = true;
                return;
            default:
                return;
        }
    }

    /**
     * Sets forward to false when the player is to the right, the same convention dash uses for
     * positive velX, so the actor faces the player. It also stops vertical speed and plays
     * animation 3, and mode 1 then waits for that animation to end before dashing.
     */
    private void turnAway(Player2 ply) {
        if (ply.posX - this.posX > 0) {
            this.forward = false;
        } else {
            this.forward = true;
        }
        this.velY = 0;
        setCode(3);
        this.attackMode = 1;
    }

    /**
     * Combines horizontal speed 18432 with velY -15360 and accelY 3096. Mode 2 lasts until update
     * sees a wall probe result of 2.
     */
    private void dash(boolean flag) {
        if (flag) {
            this.velX = 18432;
            this.forward = false;
        } else {
            this.velX = -18432;
            this.forward = true;
        }
        this.velY = -15360;
        this.accelY = 3096;
        setCode(2);
        this.attackMode = 2;
    }

    /**
     * Only type 17 acts: it kills sprites of types 4, 5, 6, 8, 14 and 33. The method returns true
     * for every type.
     */
    protected boolean onSpriteHit(Sprite ent) {
        switch (this.type) {
            case 17:
                switch (ent.type) {
                    case 5:
                    case 6:
                    case 8:
                    case 14:
                    case 33:
                    case 4:
                        ent.kill();
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Types 4, 5 and 33 accept only sprites of types 0 and 17; type 7 accepts only type 0; type 14
     * accepts any sprite; all other types return false.
     */
    protected boolean canCollide(Sprite ent) {
        switch (this.type) {
            case 4:
            case 5:
            case 33:
                switch (ent.type) {
                    case 0:
                    case 17:
                        return true;
                }
                break;
            case 7:
                switch (ent.type) {
                    case 0:
                        return true;
                }
                break;
            case 14:
                return true;
        }
        return false;
    }

    /**
     * Hits only a player that can be hurt and overlaps this actor, and logs this actor's type on
     * each hit.
     */
    private void hurtPlayer() {
        Player2 player = getPlayer();
        if ((player.canBeHurt()) && (player.collidesWith(this))) {
            player.onHit(this);
            System.out.println("hurt main actor!!  : " + this.type);
        }
    }

    /**
     * Sets the key type 44 compares against; reset and loadData clear it to 0.
     */
    public void setTargetId(int id) {
        this.targetId = id;
    }

    /**
     * Forces state 4 with a non-looping animation 4, so type 10's think removes the actor when
     * that animation ends.
     */
    public void startAttack() {
        this.stateMachine = 4;
        setCode(4);
        this.loop = false;
    }

    /**
     * Acts only when stateMachine is 5, returning to state 0 with animation 0.
     */
    public void stopAttack() {
        if (this.stateMachine == 5) {
            this.stateMachine = 0;
            setCode(0);
        }
    }

    private void checkPlayerHit() {
        Player2 player = getPlayer();
        // only the reach test is run; its result is not used
        player.collidesWith(this);
    }

    /**
     * Moves at most 16384 units (16 px) per axis each tick toward viewX/viewY plus targetOffsetX/Y
     * in pixels, and snaps to the target when closer than one step.
     */
    private void moveToTarget() {
        int absX = this.screen.getEngine().viewX + (this.targetOffsetX << 10);
        int absY = this.screen.getEngine().viewY + (this.targetOffsetY << 10);
        int dx = absX - this.posX;
        int dy = absY - this.posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        // Moves horizontally only when the two distances differ by at most 16384 or x is the
        // longer one. Example: dx 20000 and dy 3000 differ by 17000, but x is longer, so x moves.
        // Meanwhile y snaps, because 3000 is within one step.
        if (Math.abs(absDx - absDy) <= 16384 || absDx > absDy) {
            if (dx < 0) {
                if (dx + 16384 < 0) {
                    this.posX -= 16384;
                } else {
                    this.posX = absX;
                }
            } else if (dx > 0) {
                if (dx - 16384 > 0) {
                    // Only rightward steps also add the player's velX.
                    this.posX += 16384 + getPlayer().velX;
                } else {
                    this.posX = absX;
                }
            }
        }
        if (dy < 0) {
            if (dy + 16384 < 0) {
                this.posY -= 16384;
            } else {
                this.posY = absY;
            }
        } else if (dy > 0) {
            if (dy - 16384 > 0) {
                this.posY += 16384;
            } else {
                this.posY = absY;
            }
        }
        // Tested with dx and dy from before this tick's move, so kill happens on the tick both
        // axes were within one step and snapped.
        if (Math.abs(dx) <= 16384 && Math.abs(dy) <= 16384) {
            kill();
        }
    }
}
