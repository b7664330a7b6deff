package com.obvilio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrophyTest {
    /** Completing the last level (5) plays the trophy scene, which leads back to the level select. */
    @Test
    public void lastLevelShowsTrophy() throws Exception {
        Race race = Race.afterFirstLevel();
        race.selectLevel(5);
        race.enterLevel();
        race.raceToFinish(20000);
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.TROPHY, 3000);
        Handset.waitFor("the caption", 6000, () -> Handset.getInt(race.flow(), "animStep") > 36);
        assertTrue(Handset.getInt(race.flow(), "trophyX") == 56);
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.LEVEL_SELECT, 3000);
    }
}
