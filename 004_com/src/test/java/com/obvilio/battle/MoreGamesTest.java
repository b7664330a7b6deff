package com.obvilio.battle;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** "More games" asks the platform for the page and ends the MIDlet. */
public class MoreGamesTest {
    @Test
    public void moreGamesQuits() throws Exception {
        Game g = Game.toMenu();
        g.menuItem(2);
        g.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != g.midlet);
    }
}
