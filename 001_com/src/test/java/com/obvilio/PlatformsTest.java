/*
 * Plays level 3 after level 0 is won, reading the hero's fields by reflection. A sinking platform
 * carries the hero down, a '3' press from the ground launches it onto the launch pad, and another
 * '3' at the top jumps on until the level completes.
 */
package com.obvilio;

import org.junit.Test;

public class PlatformsTest {
    /** Level 3: a sinking platform carries the hero down; '3' launches right from the ground onto the launch pad, and '3' at the top of the big launch jumps on. */
    @Test
    public void sinkingPlatformLaunchAndLaunchPad() throws Exception {
        Race race = Race.afterFirstLevel();
        race.selectLevel(3);
        race.enterLevel();
        // Positions are fixed point with 10 fractional bits, so 110 << 10 is 112640.
        Handset.waitFor("the run-up", 8000, () -> race.heroInt("posX") > 110 << 10);
        race.handset.press(Handset.UP, 100);
        Handset.waitFor("standing on the platform", 3000, () -> (Boolean) Handset.get(race.hero(), "paused"));
        // The test takes slot 3 of the static sprite table to be the sinking platform.
        Object[] sprites = (Object[]) Handset.getStatic(race.hero(), "com.obvilio.menu.TileMap", "sprites");
        Object platform = sprites[3];
        Handset.waitFor("the platform sinking", 2000, () -> Handset.getInt(platform, "scrolled") > 0);
        Handset.waitFor("back on the ground", 4000, () -> race.heroInt("posX") > 225 << 10 && (Boolean) Handset.get(race.hero(), "grounded"));
        // The character '3' (code 51) is passed straight through as the key code.
        race.handset.press('3', 100);
        // Either state is accepted because the launch may already have turned into the pad state.
        Handset.waitFor("the launch", 1000, () -> race.heroInt("state") == 13 || race.heroInt("state") == 26);
        Handset.waitFor("the launch pad", 4000, () -> race.heroInt("state") == 26);
        // A velY of -3096 or more means the upward speed has dropped close to the top of the rise.
        Handset.waitFor("the top of the launch", 3000, () -> race.heroInt("velY") >= -3096);
        race.handset.press('3', 100);
        Handset.waitFor("the jump from the launch", 2000, () -> race.heroInt("state") == 16);
        race.waitState(Race.COMPLETE, 10000);
    }
}
