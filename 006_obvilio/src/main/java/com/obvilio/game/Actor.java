package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameScreen;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.ResourceLoader;
import com.obvilio.engine.TileMap;

/**
 * Base of every unit on the battle map. Positions and speeds are fixed point with 10 fraction
 * bits; bounds and half sizes are whole pixels around the position. An action code keeps the
 * animation index in its low 16 bits and the flip flags in bits 31 and 30.
 */
public class Actor {
    /**
     * Rows: armour (ammo) capacity, gun (hundreds give the end-of-animation shot, the rest is the
     * shell speed) and engine speed; columns are upgrade levels 0 to 4.
     */
    public static final int[][] stats = {{1, 2, 3, 4, 5}, {10, 15, 110, 115, 115}, {3072, 5120, 7168, 9216, 11264}};

    // Draw layer per type; lower layers are drawn first.
    public static final int[] layerOrder = {
        6, 4, 4, 4, 4, 8, 4, 4, 9, 9, 4, 8, 9, 3, 0, 0, 4, 8, 9, 8, 3, 3, 3, 6, 0, 0, 0, 2,
        3, 5, 0, 0, 12, 13, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Stat columns {armour, gun, engine} of a type. Type 0 takes those of the saved slot.
     */
    public static final int[] loadUpgrades(int id) {
        int[] result = {0, 0, 0};
        int sub = (id == 0) ? Player.savedSlot : id;
        switch (sub) {
            case 0:
                result[0] = 2;
                result[1] = 0;
                result[2] = 1;
                break;
            case 1:
                result[2] = 2;
                break;
            case 3:
                result[1] = 1;
                result[2] = 1;
                break;
            case 4:
                result[0] = 4;
                break;
            case 5:
                result[2] = 1;
                break;
            case 6:
                result[0] = 1;
                result[1] = 1;
                break;
            case 7:
            case 10:
                result[1] = 1;
                break;
        }
        return result;
    }

    public int type;
    public ResourceLoader resource;
    public int id;
    public int posX, posY;
    public int velX, velY;
    public int nextVelX, nextVelY;
    public int accelX, accelY;
    public int lastVelX, lastVelY;
    public int action;
    public int flags;
    public int subState;
    public boolean vertical;
    public boolean facingLeft;
    public boolean facingRight;
    public int hitTimer;
    public int timer;
    public long stampA, stampB;
    public boolean enabled;
    public boolean alive;
    public boolean active;
    public int width, height;
    public int halfWidth, halfHeight;
    public int boundMinX, boundMaxX, boundMinY, boundMaxY;
    public int offsetX, offsetY;
    public int anchorX;
    private boolean animDone;
    protected GameStage stage;
    protected GameScreen engine;
    protected TileMap map;

    public Actor(int type, ResourceLoader resource) {
        this.type = type;
        this.resource = resource;
        if (resource != null) {
            this.halfWidth = resource.halfWidth;
            this.halfHeight = resource.halfHeight;
        }
        setBounds();
    }

    /**
     * 0 is the player, 1-4 and 6 bots, 5, 8 and 11 shells, 7 and 10 boss tanks, and the listed
     * item, trap and effect types are Bullets. Any other type gives a plain Actor.
     */
    public static Actor create(int type, ResourceLoader resource) {
        switch (type) {
            case 0:
                return new Player(type, resource);
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                return new EnemyBot(type, resource);
            case 5:
            case 8:
            case 11:
                return new Projectile(type, resource);
            case 7:
            case 10:
                return new EnemyTank(type, resource);
            case 9:
            case 12:
            case 13:
            case 18:
            case 20:
            case 21:
            case 27:
            case 28:
            case 29:
            case 36:
                return new Bullet(type, resource);
            default:
                return new Actor(type, resource);
        }
    }

    // Joins the stage in slot id.
    public final Actor spawn(GameStage stage, int id) {
        this.stage = stage;
        this.id = id;
        this.engine = stage.getView();
        this.map = stage.getMap();
        this.active = true;
        this.alive = true;
        this.enabled = true;
        this.hitTimer = 0;
        this.timer = 0;
        return this;
    }

    public final void init(byte[] data) {
        load(data);
    }

    public final void initDefault() {
        resetMove();
        this.posX = 0;
        this.posY = 0;
        setAction(0);
    }

    /**
     * Unit record: bytes 1-2 x and 3-4 y in pixels; byte 5 the action, bit 7 the horizontal and
     * bit 6 the vertical flip.
     */
    public boolean load(byte[] data) {
        this.posX = GameUtil.readInt(data, 1, 2) << 10;
        this.posY = GameUtil.readInt(data, 3, 2) << 10;
        int code = data[5] & 0x3f;
        if ((data[5] & 0x80) != 0) {
            code |= 0x80000000;
        }
        if ((data[5] & 0x40) != 0) {
            code |= 0x40000000;
        }
        resetMove();
        setAction(code);
        return true;
    }

    // Only units spawned at run time may come again; a predefined unit stays gone once killed.
    public boolean canRespawn() {
        return this.id >= GameStage.unitDataCount;
    }

    public final void release() {
        this.alive = false;
        this.stage.killUnit(this.id);
    }

    public void clear() {
        resetMove();
        this.active = false;
    }

    public void update() {
    }

    // Moves by the velocity unless the subclass moves itself.
    public void tick() {
        advanceMove();
    }

    /**
     * Steps the animation, runs tick, and hands every unit this one collides with to checkHit,
     * which tests the overlap itself.
     */
    public final void updateAnimation() {
        if (this.hitTimer > 0) {
            this.hitTimer--;
        }
        stepAnimation(1);
        tick();
        int[] count = new int[1];
        Actor[] list = this.stage.getVisibleActors(count);
        for (int i = 0; i < count[0]; i++) {
            if (list[i] != this && list[i].active && canCollideWith(list[i])) {
                checkHit(list[i]);
            }
        }
    }

    public void paint(Graphics g, int camX, int camY) {
        if (this.resource != null) {
            this.resource.draw(g, (this.posX >> 10) - camX, (this.posY >> 10) - camY + 12, this.action, this.subState, this.flags);
        }
    }

    public boolean hasOverlay() {
        return false;
    }

    public void paintOverlay(Graphics g, int camX, int camY) {
    }

    // HUD and minimap hook.
    public void paint(Graphics g, Actor owner) {
    }

    // Whether the position lies in the pixel rectangle.
    public final boolean intersects(int x, int y, int w, int h) {
        int px = this.posX >> 10;
        int py = this.posY >> 10;
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public final boolean intersects(Actor other) {
        if (other == null || other == this) {
            return false;
        }
        int dx = Math.abs((this.posX >> 10) - (other.posX >> 10));
        int dy = Math.abs((this.posY >> 10) - (other.posY >> 10));
        return dx < this.halfWidth + other.halfWidth && dy < this.halfHeight + other.halfHeight;
    }

    // mode 1 is for pick-ups, which are taken on any overlap of their box with the other's.
    public final boolean collidesWith(Actor other, int mode) {
        return other != null && other.alive && intersects(other);
    }

    // Enemy tanks are what the base watches for.
    public final boolean canSee(Actor other) {
        int t = other.type;
        return t == 1 || t == 2 || t == 3 || t == 4 || t == 6 || t == 7 || t == 10;
    }

    // An item pick-up (type 13) showing item at (x, y).
    public final void dropItem(int item, int x, int y) {
        Actor a = this.stage.spawnUnit(13, -1);
        if (a != null) {
            a.placeAt(item, x, y);
        }
    }

    // An effect (type 12) playing action f at (x, y).
    public final void spawnEffect(int f, int x, int y) {
        Actor a = this.stage.spawnUnit(12, -1);
        if (a != null) {
            a.placeAt(f, x, y);
        }
    }

    // A coin (type 9): action 0 is worth 10, action 2 is worth 50.
    public final void spawnFx(int f, int x, int y) {
        Actor a = this.stage.spawnUnit(9, -1);
        if (a != null) {
            a.placeAt(f, x, y);
        }
    }

    // An explosion (type 18). With respawn set, the downed player comes back when it ends.
    public final void spawnActor(int f, int x, int y, boolean respawn) {
        Bullet b = (Bullet) this.stage.spawnUnit(18, -1);
        if (b != null) {
            b.placeAt(f, x, y);
            b.canFire = respawn;
        }
    }

    // Smoke over this actor.
    public final void emit(int f) {
        spawnActor(f, this.posX + ((GameUtil.randomInt(this.halfWidth * 2 + 1) - this.halfWidth) << 10),
                this.posY + ((GameUtil.randomInt(this.halfHeight * 2 + 1) - this.halfHeight) << 10), false);
    }

    // A beam piece (type 12), action 0 across or 1 along.
    public final void spawnBullet(int dir, int x, int y) {
        Actor a = this.stage.spawnUnit(12, -1);
        if (a != null) {
            a.placeAt(dir, x, y);
        }
    }

    // A base wall piece (type 36) that stands for seconds.
    public final void spawnBolt(int f, int x, int y, int seconds) {
        Bullet b = (Bullet) this.stage.spawnUnit(36, -1);
        if (b != null) {
            b.placeAt(f, x, y);
            b.timestamp = System.currentTimeMillis();
            b.delay = seconds;
        }
    }

    // The air strike (type 28).
    public final void spawnEffectAt(int f, int x, int y, int vx, int vy) {
        Actor a = this.stage.spawnUnit(28, -1);
        if (a != null) {
            a.placeAt(f, x, y);
            a.velX = vx;
            a.velY = vy;
        }
    }

    public final void placeAt(int code, int x, int y) {
        resetMove();
        this.posX = x;
        this.posY = y;
        setAction(code);
    }

    public final void setAction(int code) {
        this.action = code & 0xffff;
        this.flags = code & 0xC0000000;
        this.facingLeft = this.flags != 0;
        this.facingRight = !this.facingLeft;
        this.subState = 0;
        this.animDone = false;
        setBounds();
    }

    public final boolean isAnimDone() {
        return this.animDone;
    }

    // Loops the animation; the end is marked each time it wraps.
    public final void stepAnimation(int n) {
        this.subState += n;
        if (this.resource != null && this.subState >= this.resource.getFrameCount(this.action)) {
            this.subState = 0;
            this.animDone = true;
        }
    }

    // Snaps the position across the new heading to the tile grid.
    public final void alignFrames(boolean vertical) {
        if (vertical) {
            int x = this.posX >> 10;
            int half = this.map.tileWidth / 2;
            this.posX = (x + half) / this.map.tileWidth * this.map.tileWidth << 10;
        } else {
            int y = this.posY >> 10;
            int half = this.map.tileHeight / 2;
            this.posY = (y + half) / this.map.tileHeight * this.map.tileHeight << 10;
        }
    }

    public final void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public final void tickTimer() {
        this.timer--;
    }

    public final void advanceMove() {
        this.posX += this.velX;
        this.posY += this.velY;
    }

    // One animation frame on; screen-space items, which the stage no longer updates, call it.
    public final void updateBounds() {
        stepAnimation(1);
    }

    private void setBounds() {
        this.width = this.halfWidth * 2;
        this.height = this.halfHeight * 2;
        this.boundMinX = -this.halfWidth;
        this.boundMaxX = this.halfWidth;
        this.boundMinY = -this.halfHeight;
        this.boundMaxY = this.halfHeight;
        this.anchorX = -this.halfWidth;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    public final void updateMovement() {
        this.nextVelX += this.accelX;
        this.nextVelY += this.accelY;
    }

    // Stops against other tanks in the way of this step.
    public final void resolveTiles() {
        if (hasTarget()) {
            this.velX = 0;
            this.velY = 0;
        }
    }

    // Whether the tile ahead, in the current heading, blocks.
    public final boolean tryMove(boolean ahead) {
        int x = (this.posX >> 10) + (this.facingLeft && !this.vertical ? -this.halfWidth - 1 : this.halfWidth);
        int y = (this.posY >> 10) + (this.facingLeft && this.vertical ? this.halfHeight : -this.halfHeight - 1);
        return ahead && canTarget(this.map.getTile(this.vertical ? this.posX >> 10 : x, this.vertical ? y : this.posY >> 10));
    }

    public final void resetMove() {
        this.velX = 0;
        this.velY = 0;
        this.nextVelX = 0;
        this.nextVelY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.lastVelX = 0;
        this.lastVelY = 0;
    }

    /**
     * The blocked tests look one step ahead along the velocity. A blocked step stops the actor
     * against the tile edge and returns true.
     */
    public final boolean canMoveLeft() {
        if (this.velX >= 0) {
            return false;
        }
        int edge = ((this.posX + this.velX) >> 10) - this.halfWidth;
        if (isBlocked(edge, true)) {
            this.posX = (edge < 0 ? this.halfWidth : (edge / this.map.tileWidth + 1) * this.map.tileWidth + this.halfWidth) << 10;
            this.velX = 0;
            return true;
        }
        return false;
    }

    public final boolean canMoveRight() {
        if (this.velX <= 0) {
            return false;
        }
        int edge = ((this.posX + this.velX) >> 10) + this.halfWidth - 1;
        if (isBlocked(edge, true)) {
            this.posX = (edge / this.map.tileWidth * this.map.tileWidth - this.halfWidth) << 10;
            this.velX = 0;
            return true;
        }
        return false;
    }

    public final boolean canMoveUp() {
        if (this.velY >= 0) {
            return false;
        }
        int edge = ((this.posY + this.velY) >> 10) - this.halfHeight;
        if (isBlocked(edge, false)) {
            this.posY = (edge < 0 ? this.halfHeight : (edge / this.map.tileHeight + 1) * this.map.tileHeight + this.halfHeight) << 10;
            this.velY = 0;
            return true;
        }
        return false;
    }

    public final boolean canMoveDown() {
        if (this.velY <= 0) {
            return false;
        }
        int edge = ((this.posY + this.velY) >> 10) + this.halfHeight - 1;
        if (isBlocked(edge, false)) {
            this.posY = (edge / this.map.tileHeight * this.map.tileHeight - this.halfHeight) << 10;
            this.velY = 0;
            return true;
        }
        return false;
    }

    // Tests the tiles along the leading edge at pixel line `edge`.
    private boolean isBlocked(int edge, boolean horizontal) {
        int from = horizontal ? (this.posY >> 10) - this.halfHeight : (this.posX >> 10) - this.halfWidth;
        int to = horizontal ? (this.posY >> 10) + this.halfHeight - 1 : (this.posX >> 10) + this.halfWidth - 1;
        int step = horizontal ? this.map.tileHeight : this.map.tileWidth;
        for (int p = from; ; p += step) {
            if (p > to) {
                p = to;
            }
            if (canTarget(horizontal ? this.map.getTile(edge, p) : this.map.getTile(p, edge))) {
                return true;
            }
            if (p == to) {
                return false;
            }
        }
    }

    protected void startFlankLeft() {
    }

    protected void startFlankRight() {
    }

    protected void startFlankUp() {
    }

    protected void startFlankDown() {
    }

    // Tile values that block this actor.
    protected boolean canTarget(int tile) {
        return tile == 1 || tile == 2 || tile == 6 || tile == 5 || tile == 9 || tile == 10;
    }

    protected boolean canCollideWith(Actor other) {
        return false;
    }

    // Answers a hit or touch by other; true when it was handled.
    protected boolean checkHit(Actor other) {
        return false;
    }

    // Blocked by another tank: 0 left, 1 right, 2 down, 3 up.
    protected void onAction(int event) {
    }

    private static boolean isTank(int t) {
        return t == 0 || t == 1 || t == 2 || t == 3 || t == 4 || t == 6 || t == 7 || t == 10;
    }

    /**
     * Whether this step runs into another tank; the step is then undone and onAction told the
     * heading.
     */
    public final boolean hasTarget() {
        int[] count = new int[1];
        Actor[] list = this.stage.getVisibleActors(count);
        this.posX += this.velX;
        this.posY += this.velY;
        for (int i = 0; i < count[0]; i++) {
            Actor a = list[i];
            if (a != this && a.active && isTank(a.type) && intersects(a)) {
                this.posX -= this.velX;
                this.posY -= this.velY;
                onAction(this.velX < 0 ? 0 : this.velX > 0 ? 1 : this.velY > 0 ? 2 : 3);
                return true;
            }
        }
        this.posX -= this.velX;
        this.posY -= this.velY;
        return false;
    }

    // Shell speed: the gun column without its hundreds, in fixed point.
    public final int projectileSpeed() {
        int level = this.type == 0 ? Player.upgradeLevels[1] : loadUpgrades(this.type)[1];
        return (stats[1][level] % 100) << 10;
    }

    public final int getSpeed() {
        int level = this.type == 0 ? Player.upgradeLevels[2] : loadUpgrades(this.type)[2];
        return stats[2][level];
    }

    public final int getHp() {
        int level = this.type == 0 ? Player.upgradeLevels[0] : loadUpgrades(this.type)[0];
        return stats[0][level];
    }

    public final int getFocusX(int w) {
        return this.posX - w / 2;
    }

    public final int getFocusY(int h) {
        return this.posY - h / 2;
    }
}
