/*
 * Player-controlled sprite: attaching it at a fixed scene index registers it as the scene's player
 * and focus and enables its key handling. update moves it by its speed after four block checks
 * trim the move, and outside a running battle it resolves against the first attached sprite it
 * overlaps. step turns key codes into directions or settles the sprite.
 */
package com.obvilio.battle;

import com.obvilio.engine.Sprite2;

public final class Player2 extends Sprite {
    private static int count = 0;
    public boolean hasTarget;

    public Player2(int type, Sprite2 data) {
        super(type, data);
    }

    /**
     * A sprite already registered as the player restarts in state 0 after reloading; the result is
     * always true.
     */
    public final boolean loadFrom(EncounterTable data) {
        super.loadFrom(data);
        if (hasTarget) {
            setState(0);
        }
        return true;
    }

    public final Sprite attach(SceneManager scene, int idx) {
        Party.getInstance();
        super.attach(scene, idx);
        if (SceneManager.isFixedId(idx)) {
            scene.setPlayer((Sprite) this);
            scene.setFocus(this);
            hasTarget = true;
        }
        return this;
    }

    /**
     * Moves only when stepTowardTarget allows; speed is copied into the move so the block checks
     * can reduce it before it is applied.
     */
    public final void update() {
        if (!stepTowardTarget()) return;

        advanceFrame();
        int mx = speedX;
        int my = speedY;
        moveX = mx;
        moveY = my;
        blockLeft();
        blockRight();
        blockUp();
        blockDown();
        posX += moveX;
        posY += moveY;

        Sprite p = this;
        BattleManager bm = BattleManager.getInstance();
        // Collisions with other sprites are not resolved while a battle is running.
        if (bm.isRunning()) return;

        // cnt receives how many entries of the returned list are valid; only the first overlap
        // found is adjusted.
        int[] cnt = new int[]{0};
        Sprite[] list = p.manager.getSpriteList(cnt);
        for (int i = 0; i < cnt[0]; i++) {
            Sprite other = list[i];
            if (!other.attached || other == p) continue;
            if (p.collidesWith(other)) {
                p.adjustAgainst(other);
                return;
            }
        }
    }

    /**
     * Keys are read only for the registered player at a fixed index, and only while the scene is
     * interactive and the path step allows it.
     */
    public final void step() {
        if (!followPath()) return;
        if (!SceneManager.isFixedId(index)) return;
        if (!manager.isInteractive()) return;

        Sprite p = this;
        if (!hasTarget) return;

        int l = p.mapData.getKeyCode();
        // Codes 1, 3, 5 and 7 each choose a direction; any other code settles the sprite.
        switch (l) {
            case 1:
                p.setDirection(5);
                break;
            case 3:
                p.setDirection(-2147483644);
                break;
            case 5:
                p.setDirection(4);
                break;
            case 7:
                p.setDirection(3);
                break;
            default:
                p.settle();
                break;
        }
    }
}
