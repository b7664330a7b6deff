/*
 * A sprite that wanders around its start point and, when the player touches it, opens a menu with
 * a random item and removes itself. Its step replaces the inherited one, so the battle check never
 * runs.
 */
package com.obvilio.battle;

import com.obvilio.engine.Sprite2;
import com.obvilio.resource.GameUtil;

public final class WanderingSprite extends CollidableSprite {

    public WanderingSprite(int index, Sprite2 sprite) {
        super(index, sprite);
    }

    public final void step() {

        if (stepTowardTarget()) {
            // A speed of 3072 is 3 whole units per step in the 10-bit fixed-point scale; a zero
            // speed is restarted at that value.
            if (speedX == 0) {
                speedX = 3072;
            }

            // Random values above 88 for X, or above 95 for Y, reverse direction.
            if (GameUtil.randomInt(100) > 88) {
                speedX = -speedX;
            }

            if (speedY == 0) {
                speedY = 3072;
            }

            if (GameUtil.randomInt(100) > 95) {
                speedY = -speedY;
            }

            // Blocked sides are checked after the random flips, so they win. If both sides on one
            // axis are blocked, the later check, right or up, decides the speed.
            if (blockLeft()) {
                speedX = 3072;
            }

            if (blockRight()) {
                speedX = -3072;
            }

            if (blockDown()) {
                speedY = -3072;
            }

            if (blockUp()) {
                speedY = 3072;
            }

            // keep the sprite within 50 tiles of its start position
            if (posX < startX - 51200) {
                posX = startX - 51200;
                speedX = 3072;

            } else if (posX > startX + 51200) {
                posX = startX + 51200;
                speedX = -3072;
            }

            if (posY < startY - 51200) {
                posY = startY - 51200;
                speedY = 3072;

            } else if (posY > startY + 51200) {
                posY = startY + 51200;
                speedY = -3072;
            }

            moveX = speedX;
            moveY = speedY;
            // The sprite only moves unless the focus sprite is active, no popup is open and a
            // message is pending.
            if (!manager.getFocus().active || manager.popup != null
                || !manager.isMessagePending()) {
                return;
            }

            // On touch while interactive, the sprite opens a menu with a random item for the
            // current scene and leaves the manager.
            if (this.overlapsPlayer() && manager.getFocus().active
                && manager.isInteractive()) {
                manager.showMenuAt(GameConfig.pickRandomItem(), 1, SceneManager.sceneId);
                removeFromManager();
            }
        }
    }
}
