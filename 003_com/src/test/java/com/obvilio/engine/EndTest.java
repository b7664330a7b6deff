/*
 * Takes a fresh game to level select and plays the last level once to reach the ending. It plays
 * it again with the next character to reach the cut scene, checking the save flags each time, and
 * finally starts a new game from the menu.
 */
package com.obvilio.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last level: the ending text, then as character 60 the cut scene; a new game clears the save. */
public class EndTest {
    /**
     * Seven RIGHT presses move from level index 0 to 7; FIRE then leaves the result screen.
     */
    static void lastLevel(Game g) throws Exception {
        g.waitFor("level select", () -> g.screen.state == 16);
        for (int i = 0; i < 7; i++) {
            g.press(Game.RIGHT);
        }
        assertEquals(7, g.field("levelIndex"));
        g.startRace();
        g.finishRace();
        g.press(Game.FIRE);
    }

    @Test
    public void endingThenCutSceneThenNewGame() throws Exception {
        Game g = Game.toLevelSelect();
        // 1000 points at save offset 10 (4 bytes) cover the cost of entering the last level.
        g.save().writeInt(10, 4, 1000);
        lastLevel(g);
        g.waitFor("ending text", () -> g.screen.state == 36);
        assertEquals("game cleared", 1, g.save().readInt(1, 1));
        g.press(Game.LSK);
        g.waitFor("character map", () -> g.screen.state == 35);

        g.press(Game.RIGHT);
        g.press(Game.LSK);
        // character 60 enters a level once the one before it was finished with it
        g.save().writeInt(1 + 7, 1, 1);
        lastLevel(g);
        g.waitFor("cut scene", () -> g.screen.state == 34);
        assertEquals("cut scene seen", 1, g.save().readInt(2, 1));
        g.waitFor("its message", () -> (Integer) g.field("actorTick") > 55);
        g.press(Game.LSK);
        g.waitFor("level select", () -> g.screen.state == 16);

        g.press(Game.RSK);
        g.waitFor("character map", () -> g.screen.state == 35);
        g.press(Game.RSK);
        g.waitFor("menu", () -> g.screen.state == 2);
        g.menu(0);
        g.waitFor("clear-save question", () -> g.screen.state == 15);
        g.press(Game.LSK);
        g.waitFor("intro text", () -> g.screen.state == 17);
        // All 32 bytes of the save read zero after the new game.
        for (int i = 0; i < 32; i++) {
            assertEquals(0, g.save().readInt(i, 1));
        }
    }
}
