package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectsTest {
    /**
     * Level 1 from its slide start: right during the slide lands running; a carrier lifts the hero
     * (up/down steer) and lets go; the spawner, the event text page, the checkpoint, the head block
     * and the goal ride that ends the level.
     */
    @Test
    public void levelOneObjectsAndEvents() throws Exception {
        Race race = Race.afterFirstLevel();
        race.enterLevel();
        Handset.waitFor("the slide", 3000, () -> race.heroInt("state") == 18);
        assertEquals(120, (race.heroInt("timeLeft") + 999) / 1000);
        race.press(Handset.RIGHT);
        Handset.waitFor("running", 3000, () -> race.heroInt("state") == 1 && race.heroInt("velX") > 0);
        Handset.waitFor("the carrier", 5000, () -> race.heroInt("state") == 29);
        race.handset.display().keyPressed(Handset.UP);
        Handset.waitFor("steering up", 2000, () -> race.heroInt("velY") == -9216);
        race.handset.display().keyReleased(Handset.UP);
        race.handset.display().keyPressed(Handset.DOWN);
        Handset.waitFor("landing lets go", 5000, () -> race.heroInt("state") != 29);
        race.handset.display().keyReleased(Handset.DOWN);
        Handset.waitFor("a spawned creature", 8000, () -> race.spawned(18) != null);
        assertTrue("the spawner places it by its offset from the view's corner",
                Handset.getInt(race.spawned(18), "posX") > Handset.getInt(race.view(), "cameraX"));
        race.waitState(Race.EVENT_TEXT, 8000);
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.PLAY, 2000);
        Handset.waitFor("the checkpoint", 5000, () -> race.heroInt("posX") >= 360 << 10);
        Handset.waitFor("the head block", 8000, () -> race.spawned(29) != null
                && Handset.getInt(race.hero(), "posX") > 440 << 10);
        Handset.waitFor("the goal ride", 8000, () -> race.heroInt("posX") >= 556 << 10);
        race.press(Handset.UP);
        Handset.waitFor("riding", 3000, () -> race.heroInt("state") == 30);
        race.waitState(Race.COMPLETE, 10000);
    }
}
