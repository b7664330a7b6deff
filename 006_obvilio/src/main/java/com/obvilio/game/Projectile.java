package com.obvilio.game;

import com.obvilio.engine.ResourceLoader;

/**
 * Shells: type 8 from the player, 11 from enemies, and type 5, a mine set by a wave. A shell
 * flies until it hits a unit that takes it, a blocking tile or the end of its range.
 */
public final class Projectile extends Actor {
    private boolean pierce;
    private int travelled;

    public Projectile(int type, ResourceLoader loader) {
        super(type, loader);
    }

    public static void spawn(int type, int flags, int x, int y, int vx, int vy, boolean pierce) {
        Projectile p = (Projectile) GameStage.instance.spawnUnit(type, -1);
        if (p != null) {
            p.placeAt(flags, x, y);
            p.velX = vx;
            p.velY = vy;
            p.pierce = pierce;
            p.travelled = 0;
        }
    }

    // Pixel position, y first like EnemyBot.spawnAt.
    public final void placeAt(int y, int x) {
        placeAt(0, x << 10, y << 10);
    }

    public final void update() {
        int[] count = new int[1];
        Actor[] list = this.stage.getVisibleActors(count);
        for (int i = 0; i < count[0]; i++) {
            Actor a = list[i];
            if (a != this && a.active && a.type != this.type && intersects(a) && a.checkHit(this)) {
                if (this.type == 5 || !this.pierce) {
                    explode();
                    return;
                }
            }
        }
        if (this.type == 5) {
            return;
        }
        Player player = (Player) this.stage.getPlayer();
        boolean throughWalls = this.type == 8 && player.freezeActive;
        if (!throughWalls && canTarget(this.map.getTile(this.posX >> 10, this.posY >> 10))) {
            explode();
            return;
        }
        this.travelled += Math.abs(this.velX) + Math.abs(this.velY);
        if (this.travelled > GameScreen2.paramM || this.velX == 0 && this.velY == 0 && isAnimDone()) {
            release();
        }
    }

    private void explode() {
        spawnActor(1, this.posX, this.posY, false);
        release();
    }

    protected final boolean canTarget(int tile) {
        return tile == 1 || tile == 2 || tile == 6 || tile == 9 || tile == 10;
    }
}
