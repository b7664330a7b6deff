/*
 * Moves a sprite in a straight line in one of eight directions until it has covered a range set by
 * level data, then switches to a second direction. loadData reads the start direction, range and
 * end direction from the flag bytes and calls setDirection. update adds the per-frame step to both
 * the position and a running offset. think compares that offset with the range, handles touching
 * the player and, after the contact animation, resumes moving.
 */
package com.obvilio.actor;

import com.obvilio.engine.Fixed;
import com.obvilio.engine.GameCanvas;

/**
 * 平移精灵。
 * 
 */
public final class DirectionalSprite extends Sprite {
    /**
     * Displacement summed since loadData, in posX units; it is not cleared on a direction change,
     * so once the range is reached the test in think keeps holding and setDirection(endDir) is
     * applied again on every call.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Travel limits per axis in posX units; zero means that axis is never checked.
     */
    private int rangeX;
    private int rangeY;
    private int startDir;  // 起始方向
    private int endDir; // 结束方向
    private int dir; // 当前方向
    private int state;   // 0: 移动中; 1: 与玩家接触

    public DirectionalSprite(int type, GameCanvas scene) {
        super(type, scene);
    }

    public final void reset() {
        super.reset();
        offsetX = 0;
        offsetY = 0;
        startDir = -1;
        endDir = -1;
        state = 0;
    }

    /**
     * Needs at least 10 flag bytes; a shorter array returns false and leaves direction and ranges
     * as they were. Byte 7 is the start direction, byte 8 the range and byte 9 the end direction.
     */
    public final boolean loadData(byte[] flags) {
        super.loadData(flags);
        offsetX = 0;
        offsetY = 0;
        state = 0;
        int directStep = 0;
        int directAim = 0;
        if (flags.length > 9) {
            int range = flags[8];
            // With flags[8] = 3, range becomes 3 * Fixed.unit, and it is then shifted left by 10
            // into the posX scale.
            range = range * Fixed.unit;
            startDir = flags[7];
            endDir = flags[9];
            rangeX = 0;
            rangeY = 0;

            switch (startDir) {
            case 1: // UP
            case 2: // DOWN
                rangeY = range << 10;
                break;

            case 3: // LEFT
            case 4: // RIGHT
                rangeX = range << 10;
                break;

            // Diagonal or unknown start directions limit X by the full range and Y by half of it,
            // and whichever limit is reached first turns the sprite.
            default:
                rangeX = range << 10;
                rangeY = rangeX / 2;
                break;
            }

            setDirection(startDir);
            return true;
        }
        return false;
    }

    /**
     * Sets the velocity (6144 along an axis, 5120 vertically on diagonals) and the facing, where
     * forward is true only for rightward directions, and restarts animation code 0. A value
     * outside 1 to 8 changes only dir and keeps the previous velocity.
     */
    private void setDirection(int dir) {
        this.dir = dir;
        switch (this.dir) {
        case 1: // UP
            velX = 0;
            velY = -6144;
            forward = false;
            setCode(0);
            break;
        case 2: // DOWN
            velX = 0;
            velY = 6144;
            forward = false;
            setCode(0);
            break;
        case 3: // LEFT
            velX = -6144;
            velY = 0;
            forward = false;
            setCode(0);
            break;
        case 4: // RIGHT
            velX = 6144;
            velY = 0;
            forward = true;
            setCode(0);
            break;
        case 5: // RIGHT_UP
            velX = 6144;
            velY = -5120;
            forward = true;
            setCode(0);
            break;
        case 6: // LEFT_UP
            velX = -6144;
            velY = -5120;
            forward = false;
            setCode(0);
            break;
        case 7: // LEFT_DOWN
            velX = -6144;
            velY = 5120;
            forward = false;
            setCode(0);
            break;
        case 8: // RIGHT_DOWN
            velX = 6144;
            velY = 5120;
            forward = true;
            setCode(0);
            break;
        }
    }

    public final void update() {
        // integrate derives stepX and stepY from the velocity; the same step moves the sprite and
        // grows the offset that think measures.
        integrate();

        posX += stepX;
        posY += stepY;
        // 累计位移
        offsetX += stepX;
        offsetY += stepY;
    }

    public final void think() {
        switch (state) {
        case 0: // 移动中
            Player2 player = getPlayer();
            // && binds tighter than ||, so each axis triggers the switch only when its own limit
            // is nonzero and reached.
            if (rangeX > 0 && rangeX <= Math.abs(offsetX) || rangeY > 0 && rangeY <= Math.abs(offsetY)) {
                setDirection(endDir);
            }
            // On contact the sprite enters state 1 with animation code 1; the player takes the hit
            // only if canBeHurt allows it.
            if (player.collidesWith(this)) {
                state = 1;
                setCode(1);
                if (player.canBeHurt()) {
                    player.onHit(this);
                }
            } else if (dir == endDir && !loop) {
                spawnCloud();
            }
            break;
        case 1:
            // Restarts the current direction, or startDir when dir is 0, which also resets the
            // velocity and the animation code changed on contact.
            if (isFrameEnd()) {
                // 动作结束后恢复移动
                if (dir == 0) {
                    setDirection(startDir);
                } else {
                    setDirection(dir);
                }
                state = 0;
            }
            break;
        }
    }

    /**
     * Any sprite is accepted as a collision partner.
     */
    protected final boolean canCollide(Sprite a) {
        return true;
    }
}
