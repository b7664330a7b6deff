package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeOutTest {
    /** Level 2 gives 5 seconds: the clock runs out, the time-out page offers retry (the level again) or the level select. */
    @Test
    public void timeOutRetryAndLevelSelect() throws Exception {
        Race race = Race.afterFirstLevel();
        race.selectLevel(2);
        race.enterLevel();
        race.waitState(Race.TIME_OUT_TEXT, 12000);
        assertEquals(36, race.heroInt("state"));
        assertEquals(0, race.heroInt("timeLeft"));
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.PLAY, 3000);
        Handset.waitFor("the clock of the retry", 3000, () -> race.heroInt("timeLeft") <= 5000);
        assertTrue(race.heroInt("timeLeft") > 0);
        race.waitState(Race.TIME_OUT_TEXT, 12000);
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.LEVEL_SELECT, 3000);
    }
}
