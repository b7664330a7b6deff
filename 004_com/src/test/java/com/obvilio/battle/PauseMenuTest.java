/*
 * Walks the in-game pause menu (SceneManager state 4) through each entry from the first scene. The
 * cursor stays where it was left between openings, so each block of RIGHTs counts from the
 * previous entry. Help and the exit confirm are drawn by the title screen, which switches canvas
 * state to 0 while they show. Exiting finally ends the MIDlet.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.obvilio.resource.GameUtil;

/** The in-game pause menu: resume, sound, help and back, exit with its confirm and logo page. */
public class PauseMenuTest {
    @Test
    public void pauseMenu() throws Exception {
        Game g = Game.newGame();
        g.press(Game.SOFT_L);
        assertEquals("pause menu", 4, SceneManager.state);
        g.press(Game.SOFT_R);
        // A state of 1 or below counts as back in play.
        assertTrue("resumed", SceneManager.state <= 1);

        g.press(Game.SOFT_L);
        g.press(Game.FIRE);
        assertTrue("返回游戏", SceneManager.state <= 1);

        g.press(Game.SOFT_L);
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        // Records the sound setting before the toggle, since the outcome is only checked as its
        // inverse.
        boolean sound = GameUtil.isMuted();
        g.press(Game.FIRE);
        assertEquals("声音", !sound, GameUtil.isMuted());

        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        // Help opens in the title screen (canvas 0, title state 10); SOFT_R returns to the scene
        // with the pause menu still open.
        assertEquals("help over the game", 0, g.canvas.state);
        assertEquals(10, g.title().state);
        g.press(Game.SOFT_R);
        assertEquals("back in the scene", 1, g.canvas.state);
        assertEquals(4, SceneManager.state);

        // From the help entry, three RIGHTs reach exit.
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        assertEquals("是否退出游戏", 22, g.title().state);
        g.press(Game.SOFT_R);
        assertEquals("no goes back to the game", 1, g.canvas.state);
        // Pauses the MIDlet through the emulator's MIDlet access, as an incoming interruption
        // would; the canvas should show its pause state 6.
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        g.frames(2);
        assertEquals("an interruption still pauses it", 6, g.canvas.state);
        // Resuming returns to the pause menu with the cursor still on exit, so FIRE reopens the
        // confirm (22) and a second FIRE reaches the logo page (24).
        g.press(Game.SOFT_R);
        assertEquals("back in the pause menu", 4, SceneManager.state);
        g.press(Game.FIRE);
        assertEquals(22, g.title().state);
        g.press(Game.FIRE);
        assertEquals("logo page", 24, g.title().state);
        g.press(Game.SOFT_R);
        g.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != g.midlet);
    }
}
