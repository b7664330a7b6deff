package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    /** Continue with no save shows "no save" and returns to the menu. */
    @Test
    public void continueWithoutSave() throws Exception {
        Race race = Race.boot();
        race.toMainMenu();
        race.press(Handset.DOWN);
        race.press(Handset.FIRE);
        race.waitState(Race.NO_SAVE, 3000);
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.MAIN_MENU, 3000);
    }

    /** Help pages on with the right soft key, wraps after the last page, and the left soft key leaves. */
    @Test
    public void helpPages() throws Exception {
        Race race = Race.boot();
        race.toMainMenu();
        for (int i = 0; i < 3; i++) {
            race.press(Handset.DOWN);
        }
        race.press(Handset.FIRE);
        race.waitState(Race.HELP, 3000);
        Object flow = race.flow();
        int[] metrics = (int[]) Handset.getStatic(flow, "com.obvilio.menu.GameFlow", "textMetrics");
        assertTrue("help has more than one page", metrics[0] > metrics[1]);
        race.press(Handset.SOFT_RIGHT);
        assertEquals(metrics[1], Handset.getInt(flow, "textOffset"));
        race.press(Handset.SOFT_RIGHT);
        assertEquals(0, Handset.getInt(flow, "textOffset"));
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.MAIN_MENU, 3000);
        // about is the next item
        race.press(Handset.DOWN);
        race.press(Handset.FIRE);
        race.waitState(Race.ABOUT, 3000);
    }

    /** Exit saves, stops and ends the MIDlet. */
    @Test
    public void exit() throws Exception {
        Race race = Race.boot();
        race.toMainMenu();
        for (int i = 0; i < 5; i++) {
            race.press(Handset.DOWN);
        }
        race.handset.display().keyPressed(Handset.FIRE);
        Handset.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != race.handset.midlet);
        assertNotSame(race.handset.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(32, Handset.record("SUPERRUN_V1.0").length);
    }
}
