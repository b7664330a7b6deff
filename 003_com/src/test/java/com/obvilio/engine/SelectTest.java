/*
 * Starts a new game and finds character slot 1 locked and slot 2 open. It then sees level index 1
 * refused with no points and loaded once the save holds 10.
 */
package com.obvilio.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game, character map and level select, with the point cost of a level. */
public class SelectTest {
    @Test
    public void characterMapAndLevelCost() throws Exception {
        Game g = Game.toMenu();
        g.menu(0);
        g.waitFor("intro text", () -> g.screen.state == 17);
        g.press(Game.LSK);
        g.waitFor("character map", () -> g.screen.state == 35);
        g.press(Game.RIGHT);
        assertEquals(1, g.field("selectedLevel"));
        g.press(Game.LSK);
        // Checked right after the press: the screen stays on the character map.
        assertEquals("slot 1 stays locked until the game is cleared", 35, g.screen.state);
        g.press(Game.RIGHT);
        g.press(Game.LSK);
        g.waitFor("level select", () -> g.screen.state == 16);
        g.press(Game.RIGHT);
        assertEquals(1, g.field("levelIndex"));
        g.press(Game.FIRE);
        g.waitFor("not enough points", () -> g.screen.state == 33);
        g.press(Game.LSK);
        g.waitFor("level select", () -> g.screen.state == 16);
        // Writes 10 points at save offset 10, 4 bytes, then retries the same level.
        g.save().writeInt(10, 4, 10);
        g.press(Game.FIRE);
        g.waitFor("level 2 loads with 10 points", () -> g.screen.state == 4);
    }
}
