/*
 * Drives several kinds of game object, with the behavior chosen by the integer sprite type:
 * pickups that grant energy or time, objects that carry the player before a respawn, hazards that
 * knock the player down, a sprite that bounces the player from above, and a key-triggered object.
 * load reads per-type parameters from a byte record and sets the starting state, and reset clears
 * that state. think runs one tick of the type's logic, and moveStep applies that tick's motion.
 * Positions and speeds are fixed point with 10 fractional bits, so 1024 units equal one pixel.
 * Types 20 and 29 replace themselves with a newly spawned sprite of the same type and pass state
 * across by writing the new object's private fields.
 */
package com.obvilio.menu;

import com.obvilio.engine.CompositeSprite;
import com.obvilio.engine.GameView;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;

public final class Creature extends Sprite {

    // --- Shared fields (used by multiple types) ---
    private int phase;      // behavior state phase (sub-state for composite behaviors)
    private int counter;    // animation/repetition counter
    private int baseY;      // base Y position for oscillation
    /**
     * Amount read from byte 7 for type 42; it is masked to 0..255 and multiplied by 1000 before it
     * reaches the player.
     */
    private int power;
    /**
     * Type 42 selector read from byte 8: 0 replaces the player's remaining time, and any other
     * value adds to it.
     */
    private int mode;
    /**
     * Tick count for type 7's waits; the respawn fires once it exceeds 30.
     */
    private int timer;
    /**
     * Key pattern for type 44, stored by setFlags and set back to 0 by reset and load, then
     * compared with the engine's key state on each tick.
     */
    private int target;
    /**
     * Type 20 state: 0 waits for contact, and 1 marks the spawned copy that sticks to the player.
     */
    private int linkState;
    /**
     * Type 29 state: 0 waits for a hit, and 1 marks the spawned copy that rides above the player
     * held in attached2.
     */
    private int attachState;

    // Linked/attached sprite reference
    private Sprite attached2;

    // Destination offset from the camera, in pixels, used by settleOnGround
    private int offsetX;
    /**
     * The constructor sets both to 30 pixels; for type 42, load sets 70,30 and reset sets 98,5.
     */
    private int offsetY;

    /**
     * Only phase, timer and the offsets are set here; the other ints keep Java's default of zero
     * until reset or load runs.
     */
    public Creature(int spriteType, CompositeSprite manager) {
        super(spriteType, manager);
        phase = 0;
        offsetX = 30;
        offsetY = 30;
        timer = 0;
    }

    @Override
    public final void reset() {
        super.reset();
        phase = 0;
        counter = 0;
        velY = 0;
        velX = 0;
        timer = 0;

        switch (type) {
            case 29:
                // Drops the link to the player, so a reset sprite waits for a new hit.
                attachState = 0;
                attached2 = null;
                return;
            case 34:
                setFrame(0);
                // Looping stays off so think can detect the end of the animation and remove the
                // sprite.
                looping = false;
                return;
            case 42:
                setFrame(0);
                // Type 42 restarts at frame 0 with its settle point 98,5 pixels from the camera.
                offsetX = 98;
                offsetY = 5;
                return;
            case 44:
                target = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean load(byte[] data) {
        // The base load runs first so that posY is already set when baseY captures it. Parameter
        // bytes start at offset 7, and the method always returns true.
        super.load(data);
        phase = 0;
        counter = 0;
        velY = 0; velX = 0; timer = 0;
        tag = 1;
        baseY = posY;

        switch (type) {
            case 7: {
                tag = 11;
                baseY = posY;
                markDone();
                int attackMode = 0;
                // Byte 7 is optional; a shorter record keeps mode 0.
                if (data.length > 7) attackMode = ResourceReader.readSignedInt(data, 7, 1);
                switch (attackMode) {
                    case 0:
                        // Mode 0 drifts left at 3072 units (3 pixels) per tick while bobbing.
                        velX = -3072;
                        phase = 0;
                        break;
                    case 1:
                        velX = 0;
                        // Mode 1 stands still in phase 10 until something touches it.
                        phase = 10;
                        break;
                    case 2: {
                        phase = 20;
                        int chargeSpeed = 3072;
                        if (data.length > 8) {
                            int param = ResourceReader.readSignedInt(data, 8, 1);
                            // Byte 8 gives the charge speed in whole pixels; for example, 5
                            // becomes 5120 units.
                            chargeSpeed = param << 10;
                        }
                        // Facing right gives a leftward, negative speed, so a right-facing sprite
                        // with speed 5120 gets velX -5120.
                        if (facingRight) { velX = -chargeSpeed; }
                        else { velX = chargeSpeed; }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case 29:
                attachState = 0;
                attached2 = null;
                break;

            case 34:
                looping = false;
                break;

            case 42:
                // Both bytes are read without a length check, so a type 42 record needs at least 9
                // bytes.
                power = ResourceReader.readSignedInt(data, 7, 1);
                mode = ResourceReader.readSignedInt(data, 8, 1);
                offsetX = 70;
                offsetY = 30;
                setFrame(1);
                break;

            case 44:
                target = 0;
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public final void moveStep() {
        // Applies the deltas that updateMotion produced for this tick.
        updateMotion();
        posX += deltaX;
        posY += deltaY;
    }

    @Override
    public final void think() {
        switch (type) {
            case 1: {
                // Follow the target sprite and mirror its facing
                Sprite self = this;
                Sprite leader = getTarget();
                // The leader's position is copied exactly, not smoothed, so this sprite sits on
                // it.
                self.posX = leader.posX;
                self.posY = leader.posY;
                if (self.facingRight != leader.facingRight) {
                    self.facingRight = leader.facingRight;
                    // Frame 0 restarts only when the facing flips, so the animation is not reset
                    // on every tick.
                    self.setFrame(0);
                }
                return;
            }

            case 5:
                return;

            case 7: {
                PlayerSprite player = this.getTarget();

                switch (this.phase) {
                    case 0: {
                        // Bobs around baseY. The wave value is shifted by 3 to scale it by 8
                        // pixels, then by 10 into fixed point, so a wave value of 2 offsets posY
                        // from baseY by 16384 units (16 pixels).
                        this.posY = this.baseY + (GraphicsUtil.triangleWave(this.counter, 4, 16) << 3 << 10);
                        this.counter++;
                        // On contact the player follows this sprite, found by its index in the
                        // map's sprite table, and phase 1 starts the respawn countdown.
                        if (player.collidesWith(this)) {
                            this.phase = 1;
                            player.followTarget(7, TileMap.indexOf(this));
                        }
                        // The sprite is removed once it is left of the camera position and not
                        // visible.
                        if (this.posX < this.scene.getEngine().cameraX && !this.onScreen) {
                            this.unregister();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // Bobbing continues only while posY is greater than baseY.
                        if (this.posY > this.baseY) {
                            this.posY = this.baseY + (GraphicsUtil.triangleWave(this.counter, 4, 16) << 3 << 10);
                            this.counter++;
                        }
                        // timer is still 0 from load because phase 0 never advances it, so the
                        // respawn fires on the 31st tick of phase 1.
                        this.timer++;
                        if (this.timer > 30) {
                            player.respawn();
                            this.phase = 2;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        // Vertical motion is zeroed, and the sprite keeps its horizontal speed
                        // until it leaves the screen.
                        this.accelY = 0; this.velY = 0;
                        if (!this.onScreen) {
                            this.unregister();
                            return;
                        }
                        break;
                    }
                    case 10: {
                        this.velX = 0; this.velY = 0; this.accelY = 0;
                        if (player.collidesWith(this)) {
                            this.phase = 1;
                            this.timer = 0;
                            // Starts drifting left at 3 pixels per tick while carrying the player,
                            // then joins the same countdown as mode 0.
                            this.velX = -3072;
                            player.followTarget(7, TileMap.indexOf(this));
                            return;
                        }
                        break;
                    }
                    case 11: {
                        // Holds still for 31 ticks before the respawn, then drifts left like the
                        // other modes.
                        this.velX = 0; this.velY = 0; this.accelY = 0;
                        this.timer++;
                        if (this.timer > 30) {
                            player.respawn();
                            this.phase = 2;
                            this.velX = -3072;
                            return;
                        }
                        break;
                    }
                    case 12: {
                        return;
                    }
                    case 20: {
                        // The charge keeps the velX set by load; only vertical motion is
                        // cancelled.
                        this.accelY = 0; this.velY = 0;
                        if (player.collidesWith(this)) {
                            this.phase = 21;
                            player.followTarget(7, TileMap.indexOf(this));
                            return;
                        }
                        break;
                    }
                    case 21: {
                        this.accelY = 0; this.velY = 0;
                        this.timer++;
                        if (this.timer > 30) {
                            // After 31 ticks the player respawns and the sprite leaves at the
                            // standard drift speed, whatever its charge speed was.
                            player.respawn();
                            this.phase = 2;
                            this.velX = -3072;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }

            case 8:
            case 10:
            case 15:
            case 17:
            case 18:
                return;

            case 20: {
                PlayerSprite player = this.getTarget();
                switch (this.linkState) {
                    case 0:
                        if (player.collidesWith(this)) {
                            Creature ctr;
                            // Replaces itself with a new type 20 sprite in link state 1. If the
                            // spawn returns null, this sprite stays and retries on the next tick
                            // it is touched.
                            ctr = (Creature) this.manager.spawnSprite(20, -1);
                            if (ctr != null) {
                                ctr.linkState = 1;
                                player.attachTo(TileMap.indexOf(ctr));
                                this.unregister();
                                return;
                            }
                        }
                        break;
                    case 1:
                        this.posX = player.posX;
                        this.posY = player.posY;
                        this.counter++;
                        // From the 60th tick onward, triggerLink is called on every tick because
                        // counter keeps rising.
                        if (this.counter >= 60) {
                            player.triggerLink();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }

            case 25: {
                if (phase == 0) {
                    PlayerSprite player;
                    player = this.getTarget();
                    if (player.collidesWith(this)) {
                        // Energy is granted once, and phase 1 stops any further collision checks.
                        player.addEnergy(20);
                        this.phase = 1;
                    }
                } else {
                    // After pickup the sprite travels to its point relative to the camera.
                    this.settleOnGround();
                }
                return;
            }

            case 26:
                return;

            case 27: {
                Sprite trigger;
                trigger = this;

                // nt is an out parameter: getSprites writes the number of valid entries into
                // nt[0].
                int[] nt = new int[]{0};
                Sprite[] count = TileMap.getSprites(nt);

                // Every player sprite in the table is checked, not just getTarget, so each
                // overlapping player drops down.
                for (int i = 0; i < nt[0]; i++) {
                    if (count[i] instanceof PlayerSprite) {
                        PlayerSprite player;
                        player = (PlayerSprite) count[i];

                        if (player.collidesWith(trigger)) {
                            player.dropDown();
                        }
                    }
                }
                return;
            }

            case 28: {
                switch (this.getFrame()) {
                    case 0:
                        // counter acts as a cooldown: after the strike animation it is set to 40,
                        // so the hazard waits 40 ticks before it can strike again.
                        if (this.counter <= 0) {
                            PlayerSprite player;
                            int[] found = new int[]{0};
                            Sprite[] nodes = TileMap.getSprites(found);
                            for (int i = 0; i < found[0]; i++) {
                                if (nodes[i] instanceof PlayerSprite) {
                                    player = (PlayerSprite) nodes[i];
                                    // The loop keeps going after the frame changes, so every
                                    // player overlapping on the same tick is knocked down.
                                    if (player.collidesWith(this) && player.canBeHit()) {
                                        player.startKnockdown();
                                        this.setFrame(1);
                                    }
                                }
                            }
                        } else {
                            this.counter--;
                        }
                        break;
                    case 1:
                        // Frame 1 plays to its end before the hazard rearms.
                        if (this.isFrameEnded()) {
                            this.setFrame(0);
                            this.counter = 40;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }

            case 29: {
                PlayerSprite player = this.getTarget();

                switch (this.attachState) {
                    case 0:
                        if (player.collidesWith(this) && player.canBeHit()) {
                            // Destroy self, spawn counterpart above the player
                            Creature counterpart;
                            this.unregister();
                            counterpart = (Creature) this.manager.spawnSprite(29, -1);
                            if (counterpart != null) {
                                // Places the copy so that it sits 10 pixels above the player's
                                // top. For example, boundTop -24 and boundBottom 8 give -42
                                // pixels, or -43008 units. The copy's posX is set on its first
                                // tick in state 1.
                                counterpart.posY = player.posY + ((player.boundTop - this.boundBottom - 10) << 10);
                                counterpart.attachState = 1;
                                counterpart.attached2 = player;
                                // 11 is the number of upward hits the copy absorbs before it is
                                // removed.
                                counterpart.counter = 11;
                                counterpart.setFrame(1);
                            }
                        }
                        break;
                    case 1: {
                        PlayerSprite attached = (PlayerSprite) this.attached2;
                        this.posX = attached.posX;

                        // While the player is grounded or paused, the copy stays 10 pixels above
                        // them.
                        if (attached.grounded || attached.paused) {
                            // Keep positioned above the player
                            this.posY = attached.posY + ((attached.boundTop - this.boundBottom - 10) << 10);
                        } else {
                            // Player moving upward into it: reverse the vertical speed
                            if (attached.collidesWith(this) && attached.velY < 0) {
                                // A player that touches the copy while moving up has velY negated,
                                // so -4096 becomes 4096. The eleventh such bounce detaches and
                                // removes the copy.
                                attached.velY = -attached.velY;
                                this.counter--;
                                if (this.counter <= 0) {
                                    this.attached2 = null;
                                    this.unregister();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }

            case 34: {
                Sprite cannon = this;
                // Depends on looping being false from load or reset, so the sprite is removed when
                // its animation ends.
                if (cannon.isFrameEnded()) {
                    cannon.unregister();
                }
                return;
            }

            case 35:
                return;

            case 42: {
                PlayerSprite player = this.getTarget();
                if (this.phase == 0) {
                    if (player.collidesWith(this)) {
                        if (this.mode == 0) {
                            // power is masked before scaling, so a byte read as -56 counts as 200
                            // and gives 200000.
                            player.setTimeLeft((this.power & 0xFF) * 1000);
                        } else {
                            player.addTime((this.power & 0xFF) * 1000);
                        }
                        this.phase = 1;
                        // From phase 1 on, the sprite only moves toward its camera-relative point.
                        this.setFrame(0);
                    }
                } else {
                    this.settleOnGround();
                }
                return;
            }

            case 44: {
                int state = scene.getEngine().getKeyState();
                // The object is removed once the current key state matches the stored pattern, and
                // it is held still on every tick either way.
                if (GameFlow.matchesKey(this.target, state)) {
                    this.unregister();
                }
                this.velX = 0;
                this.velY = 0;
                return;
            }

            default:
                break;
        }
    }

    /**
     * Stores the key pattern for type 44. reset and load set it back to 0, so it must be called
     * after them.
     */
    public final void setFlags(int flags) {
        target = flags;
    }

    // ===== INTERNAL HELPERS =====

    private final void settleOnGround() {
        // Move toward a point given relative to the camera position.
        // X only moves when both distances are about equal or X is the larger one.
        GameView engine;
        int dstX, dstY, diffX, diffY, absX, absY;
        engine = scene.getEngine();
        // The target is the camera position plus the pixel offsets converted to fixed point, so
        // the target moves as the camera scrolls.
        dstX = engine.cameraX + (offsetX << 10);
        dstY = engine.cameraY + (offsetY << 10);
        diffX = dstX - posX;
        diffY = dstY - posY;

        absX = Math.abs(diffX);
        absY = Math.abs(diffY);
        // X moves only when the two distances differ by at most 16 pixels or X is the larger; for
        // example, diffX 40000 with diffY 10000 moves X, while diffX 10000 with diffY 40000 leaves
        // X alone this tick.
        if (Math.abs(absX - absY) <= 16384 || absX > absY) {
            if (diffX < 0) {
                if (diffX + 16384 < 0) {
                    // Each step is 16384 units (16 pixels); a smaller remaining distance snaps
                    // straight onto the target.
                    posX -= 16384;
                } else {
                    posX = dstX;
                }
            } else if (diffX > 0) {
                if (diffX - 16384 > 0) {
                    Sprite player;
                    player = getTarget();
                    // Moving right adds the size of the player's horizontal speed on top of the
                    // 16-pixel step.
                    posX += 16384 + Math.abs(player.velX);
                } else {
                    posX = dstX;
                }
            }
        }

        // Y always moves, using the same step and snap.
        if (diffY < 0) {
            if (diffY + 16384 < 0) {
                posY -= 16384;
            } else {
                posY = dstY;
            }
        } else if (diffY > 0) {
            if (diffY - 16384 > 0) {
                posY += 16384;
            } else {
                posY = dstY;
            }
        }

        // Both axes were within one step: arrived
        if (Math.abs(diffX) <= 16384 && Math.abs(diffY) <= 16384) {
            // The test uses the distances from before this tick's move, so registration happens on
            // the tick that snaps both axes onto the target.
            register();
        }
    }
}
