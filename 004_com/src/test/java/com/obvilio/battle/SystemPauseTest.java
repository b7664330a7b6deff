/*
 * Checks that an interruption pauses the scene and that SOFT_R resumes it, both on a plain new
 * game and after the in-game help. The first pause comes after the help page was opened from the
 * title, and the second after it was opened from the pause menu, so neither visit may leave the
 * pause handling broken.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * An interruption pauses the game ("游戏暂停"); the right soft key resumes it. Also after the help
 * text was read from the title and again from the game.
 */
public class SystemPauseTest {
    @Test
    public void pauseAndResume() throws Exception {
        Game g = Game.toMenu();
        // Opens help from the title, closes it, and moves four LEFTs back to the new game entry.
        g.menuItem(4);
        g.press(Game.SOFT_R);
        for (int i = 0; i < 4; i++) {
            g.press(Game.LEFT);
        }
        g.press(Game.FIRE);
        g.waitFor("first scene", () -> g.canvas.state == 1 && g.scene() != null && g.scene().popup != null);
        g.closeMessages();

        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        g.frames(2);
        assertEquals("游戏暂停", 6, g.canvas.state);
        // Holding RIGHT while paused must leave the player at the start x of 100.
        g.hold(Game.RIGHT, 3);
        assertEquals("nothing moves while paused", 100, g.px());
        g.press(Game.SOFT_R);
        assertEquals("resumed", 1, g.canvas.state);

        // Pause menu, three RIGHTs to help, FIRE opens it; the two SOFT_Rs close the help and then
        // the pause menu.
        g.press(Game.SOFT_L);
        for (int i = 0; i < 3; i++) {
            g.press(Game.RIGHT);
        }
        g.press(Game.FIRE);
        g.press(Game.SOFT_R);
        g.press(Game.SOFT_R);
        assertEquals("back from the in-game help", 1, g.canvas.state);
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        g.frames(2);
        assertEquals("still pauses", 6, g.canvas.state);
        g.press(Game.SOFT_R);
        // After resuming, holding UP must move the player, which shows input reaches the scene
        // again.
        g.hold(Game.UP, 3);
        assertTrue(g.py() < 100);
    }
}
