package com.obvilio.actor;

import com.obvilio.engine.GameCanvas;

/**
 * 平移精灵。
 * 
 */
public final class DirectionalSprite extends Sprite {
    private int offsetX;
    private int offsetY;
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

    public final boolean loadState(byte[] flags) {
        super.loadState(flags);
        offsetX = 0;
        offsetY = 0;
        state = 0;
        int directStep = 0;
        int directAim = 0;
        // Needs at least ten flag bytes: flags[7] start direction, flags[8] range, flags[9] end
        // direction. With fewer, false is returned and the directions stay as reset left them.
        if (flags.length > 9) {
            int range = flags[8];
            range = range * Fixed.unit;
            startDir = flags[7];
            endDir = flags[9];

            // Vertical starts set only rangeY, horizontal only rangeX; other values make rangeY
            // half of rangeX.
            switch (startDir) {
            case 1: // UP
            case 2: // DOWN
                rangeY = range << 10;
                break;

            case 3: // LEFT
            case 4: // RIGHT
                rangeX = range << 10;
                break;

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
     * Speeds are in 1/1024 pixel per tick: 6144 is 6 pixels, 5120 is 5. Rightward moves are
     * flipped. Any other value records dir but keeps the old aim.
     */
    private void setDirection(int dir) {
        this.dir = dir;
        switch (this.dir) {
        case 1: // UP
            aimX = 0;
            aimY = -6144;
            flipped = false;
            setAction(0);
            break;
        case 2: // DOWN
            aimX = 0;
            aimY = 6144;
            flipped = false;
            setAction(0);
            break;
        case 3: // LEFT
            aimX = -6144;
            aimY = 0;
            flipped = false;
            setAction(0);
            break;
        case 4: // RIGHT
            aimX = 6144;
            aimY = 0;
            flipped = true;
            setAction(0);
            break;
        case 5: // RIGHT_UP
            aimX = 6144;
            aimY = -5120;
            flipped = true;
            setAction(0);
            break;
        case 6: // LEFT_UP
            aimX = -6144;
            aimY = -5120;
            flipped = false;
            setAction(0);
            break;
        case 7: // LEFT_DOWN
            aimX = -6144;
            aimY = 5120;
            flipped = false;
            setAction(0);
            break;
        case 8: // RIGHT_DOWN
            aimX = 6144;
            aimY = 5120;
            flipped = true;
            setAction(0);
            break;
        }
    }

    public final void update() {
        stepFrame();

        // Offsets are cleared only in reset and loadState, so once a range is reached the end
        // direction is set again every tick.
        posX += velX;
        posY += velY;
        // 累计位移
        offsetX += velX;
        offsetY += velY;
    }

    public final void tick() {
        switch (state) {
        case 0: // 移动中
            Player2 player = findPlayer();
            if (rangeX <= Math.abs(offsetX) || rangeY <= Math.abs(offsetY)) {
                setDirection(endDir);
            }
            if (player.canHit(this)) {
                state = 1;
                setAction(1);
                if (player.isStill()) {
                    player.attachTo(this);
                }
            } else if (dir == endDir && !looping) {
                // Reached only without contact, on the end direction and not looping.
                release();
            }
            break;
        case 1:
            // After the contact action ends, movement resumes in the current direction, or in
            // startDir if dir is 0.
            if (isArrived()) {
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

    protected final boolean canCollide(Sprite a) {
        return true;
    }
}
