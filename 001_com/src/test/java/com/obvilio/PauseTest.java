/*
 * Checks the pause menu during a race. The right soft key pauses and freezes the hero, the menu
 * opens sound settings and help and returns to pause each time, and the left soft key resumes. A
 * platform pauseApp call also pauses the game.
 */
package com.obvilio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    /** The right soft key pauses; the pause menu opens settings and help and comes back, resumes, and the system pause pauses too. */
    @Test
    public void pauseMenu() throws Exception {
        Race race = Race.newRace();
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.PAUSE, 2000);
        int x = race.heroInt("posX");
        // An unchanged posX after 300 ms shows that the paused race does not advance the hero.
        Thread.sleep(300);
        assertEquals("the race stands still", x, race.heroInt("posX"));
        race.press(Handset.DOWN);
        race.press(Handset.FIRE);
        race.waitState(Race.SOUND, 2000);
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.PAUSE, 2000);
        race.press(Handset.DOWN);
        race.press(Handset.FIRE);
        race.waitState(Race.HELP, 2000);
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.PAUSE, 2000);
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.PLAY, 2000);
        // Calling pauseApp directly imitates the platform pausing the MIDlet, with no key
        // involved.
        MIDletBridge.getMIDletAccess(race.handset.midlet).pauseApp();
        race.waitState(Race.PAUSE, 2000);
        race.press(Handset.DOWN);
        race.press(Handset.FIRE);
        race.waitState(Race.MAIN_MENU, 2000);
    }
}
