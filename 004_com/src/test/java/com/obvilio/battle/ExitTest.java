package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: the confirm, the "more games" logo page, then the MIDlet ends. */
public class ExitTest {
    @Test
    public void exitConfirmLogoThenQuit() throws Exception {
        Game g = Game.toMenu();
        g.menuItem(6);
        assertEquals("是否退出游戏", 17, g.title().state);
        g.press(Game.SOFT_R);
        assertEquals("no goes back", 2, g.title().state);
        g.press(Game.FIRE);
        g.press(Game.SOFT_L);
        assertEquals("logo page", 24, g.title().state);
        assertSame(g.midlet, MIDletBridge.getCurrentMIDlet());
        g.press(Game.SOFT_R);
        g.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != g.midlet);
    }
}
