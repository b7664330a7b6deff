package com.obvilio.effect;

import com.obvilio.screen.HeroSprite;
import com.obvilio.screen.MapData;

/**
 * Moves a character from where it stood toward a target object at a fixed speed (fixed point
 * per update); the character drops the effect when it arrives.
 */
public final class SpriteEffect {
    private HeroSprite owner;
    private MapData target;
    private int speed;

    public SpriteEffect(HeroSprite owner) {
        this.owner = owner;
    }

    public final void start(MapData d, int x, int y, int speed) {
        target = d;
        owner.posX = x;
        owner.posY = y;
        this.speed = speed;
    }

    public final void update() {
        int dx = target.posX - owner.posX;
        int dy = target.posY - owner.posY;
        owner.posX += Math.max(-speed, Math.min(speed, dx));
        owner.posY += Math.max(-speed, Math.min(speed, dy));
        if (owner.posX == target.posX && owner.posY == target.posY)
            owner.effect = null;
    }
}
