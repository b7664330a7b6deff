/*
 * Walks the first scene to check wall collision, camera scrolling and cell-based sprite streaming.
 * The player starts at x 100, is stopped by the left wall, then walks to the lower right where the
 * camera and current cell change and the wanderer (sprite id 4) appears. Walking back to cell 0
 * removes it again.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/** Walking: the wall stops the player, the camera follows, sprites of a cell stream in and out. */
public class ExploreTest {
    @Test
    public void walkCollideScrollStream() throws Exception {
        Game g = Game.newGame();
        SceneManager sm = g.scene();
        assertEquals(100, g.px());
        g.hold(Game.LEFT, 20);
        // 16 + 1 + 7 = 24 is the x px() reports when stopped there.
        assertEquals("stopped a pixel short of the wall tile at x 0..15", 16 + 1 + 7, g.px());
        assertNull("the wanderer of the far cells is not there", sm.getSpriteById(4));

        g.hold(Game.DOWN, 60);
        g.hold(Game.RIGHT, 70);
        // cameraX is fixed point; the shift gives pixels.
        int camX = (Integer) Game.get(SceneManager.class, sm, "cameraX") >> 10;
        assertEquals("camera at the right edge of the 416 px map", 207, camX);
        // Cells are 104 px, so a 416 px map is four cells wide and cell (1,1) is index 1 * 4 + 1 =
        // 5.
        assertEquals("cell (1,1) of the 104 px cells", 5, Game.get(SceneManager.class, sm, "currentCell"));
        assertNotNull("wanderer spawned with its cell", sm.getSpriteById(4));

        g.hold(Game.UP, 60);
        g.hold(Game.LEFT, 70);
        assertEquals(0, Game.get(SceneManager.class, sm, "currentCell"));
        assertNull("released with its cell", sm.getSpriteById(4));
    }
}
