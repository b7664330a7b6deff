/*
 * Checks the main menu's entries one after another from one boot. menuItem(n) presses RIGHT n
 * times from wherever the cursor is, then FIRE, so each call is relative to the last: after sound,
 * menuItem(1) reaches help, and after help it reaches about. Each page returns to title state 2
 * with SOFT_R.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

import com.obvilio.resource.GameUtil;

/** Main menu jobs: continue without a save, sound on/off, help and about pages. */
public class MainMenuTest {
    @Test
    public void continueSoundHelpAbout() throws Exception {
        Game g = Game.toMenu();
        assertFalse("the sound question answered no", GameUtil.isMuted());

        // State 21 is the no-save notice.
        g.menuItem(1);
        assertEquals("暂无存档", 21, g.title().state);
        g.press(Game.SOFT_R);
        assertEquals(2, g.title().state);

        // The sound entry toggles isMuted on each FIRE and stays selected, so the second press
        // flips it back.
        g.menuItem(2);
        assertTrue("sound turned on", GameUtil.isMuted());
        g.press(Game.FIRE);
        assertFalse("sound turned off", GameUtil.isMuted());

        g.menuItem(1);
        assertEquals("help", 10, g.title().state);
        assertTrue(((String) Game.get(MenuScreen.class, g.title(), "content")).startsWith("游戏帮助"));
        g.press(Game.RIGHT);
        // RIGHT pages the help text forward by an offset of 10 and LEFT brings it back to 0.
        assertEquals("next page", 10, Game.get(MenuScreen.class, g.title(), "offset"));
        g.press(Game.LEFT);
        assertEquals(0, Game.get(MenuScreen.class, g.title(), "offset"));
        g.press(Game.SOFT_R);
        assertEquals(2, g.title().state);

        g.menuItem(1);
        assertEquals("about", 11, g.title().state);
        assertTrue(((String) Game.get(MenuScreen.class, g.title(), "content")).startsWith("关于"));
        g.press(Game.SOFT_R);
        assertEquals(2, g.title().state);
    }
}
