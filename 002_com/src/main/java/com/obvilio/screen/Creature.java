package com.obvilio.screen;

import com.obvilio.engine.Sprite;

/**
 * A map object that walks: each move adds its speed (fixed point) and steps back when the level
 * blocks the new box.
 */
public class Creature extends MapData {
    public int speedX;
    public int speedY;

    public Creature(int i, Sprite sprite) {
        super(i, sprite);
    }

    public void move() {
        if (speedX != 0 || speedY != 0) {
            posX += speedX;
            posY += speedY;
            if (level.blocks(this)) {
                posX -= speedX;
                posY -= speedY;
            }
        }
        animate();
    }
}
