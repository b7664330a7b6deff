package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest {
    /** The hero runs by itself, the jump prompt waits for key 2, which jumps; 2 again near the top jumps twice. */
    @Test
    public void autoRunJumpAndDoubleJump() throws Exception {
        Race race = Race.newRace();
        int x0 = race.heroInt("posX");
        race.waitState(Race.PROMPT, 5000);
        assertTrue("runs on its own", race.heroInt("posX") > x0 + (20 << 10));
        int y0 = race.heroInt("posY");
        race.handset.display().keyPressed(Handset.UP);
        Handset.waitFor("the jump", 2000, () -> race.heroInt("state") == 13);
        race.handset.display().keyReleased(Handset.UP);
        assertEquals(Race.PLAY, race.state());
        Handset.waitFor("the top of the jump", 2000, () -> race.heroInt("velY") >= -3096);
        assertTrue(race.heroInt("posY") < y0);
        race.handset.press(Handset.UP, 100);
        Handset.waitFor("the second jump", 2000, () -> race.heroInt("state") == 16);
    }

    /** '#' answers its prompt and starts the dash, which costs 20 energy and holds while '#' is held. */
    @Test
    public void hashDash() throws Exception {
        Race race = Race.newRace();
        race.waitState(Race.PROMPT, 5000);
        race.press(Handset.UP);
        Handset.waitFor("the '#' prompt", 8000, () -> race.state() == Race.PROMPT
                && Handset.getInt(race.flow(), "pendingKey") == 11);
        int full = race.heroInt("energy");
        race.handset.display().keyPressed('#');
        race.waitState(Race.PLAY, 2000);
        Handset.waitFor("the dash", 2000, () -> race.heroInt("velX") == 8 << 10);
        int paid = race.heroInt("energy");
        assertTrue("the dash costs 20", paid <= full - (20 << 10));
        // held, the lock stays on (with the lock gone on the next tick, '#' could not be held)
        Thread.sleep(300);
        assertTrue("the lock holds while '#' is held", (Boolean) Handset.get(race.hero(), "lockInput"));
        race.handset.display().keyReleased('#');
        Handset.waitFor("the lock to go", 2000, () -> !(Boolean) Handset.get(race.hero(), "lockInput"));
    }

    /** On the way: the star gives energy, the clock pickup adds 30 s, the spring throws the hero, the key hint goes on its key, and the HUD shows the energy bar. */
    @Test
    public void pickupsSpringAndHud() throws Exception {
        Race race = Race.newRace();
        race.waitState(Race.PROMPT, 5000);
        race.press(Handset.UP);
        Handset.waitFor("the '#' prompt", 8000, () -> race.state() == Race.PROMPT
                && Handset.getInt(race.flow(), "pendingKey") == 11);
        int full = race.heroInt("energy");
        // '#' is let go as soon as the dash is paid, so that no second of holding pays again
        race.handset.display().keyPressed('#');
        Handset.waitFor("the dash", 5000, () -> race.heroInt("energy") < full);
        race.handset.display().keyReleased('#');
        Handset.waitFor("the star", 10000, () -> race.heroInt("posX") > 180 << 10 && race.heroInt("energy") == full);
        int time = race.heroInt("timeLeft");
        Handset.waitFor("the clock", 5000, () -> race.heroInt("timeLeft") > time + 20000);
        Handset.waitFor("the spring", 5000, () -> race.heroInt("state") == 27);
        Handset.waitFor("the key hint", 5000, () -> race.spawned(44) != null);
        race.press(Handset.FIRE);
        assertTrue("the hint goes on its key", race.spawned(44) == null);
        Image screen = race.handset.screen();
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, 26, 16, 1, 1);
        assertEquals(0xffff00, px[0] & 0xffffff);
    }

    /** Crossing the finish line ends the level: seconds left are the score, added to the points and saved. */
    @Test
    public void levelCompleteIsSaved() throws Exception {
        Race race = Race.newRace();
        race.raceToFinish(20000);
        Object flow = race.flow();
        int score = Handset.getInt(flow, "score");
        assertTrue(score > 150 && score <= 230);
        assertEquals(score, Handset.getInt(flow, "points"));
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.LEVEL_SELECT, 3000);
        byte[] save = race.save();
        assertEquals(32, save.length);
        assertEquals(score, Race.savedPoints(save));
        assertEquals(score, save[14] & 0xff);
        assertEquals(1, Handset.getInt(flow, "levelIndex"));
        Object rival = ((Object[]) Handset.getStatic(flow, "com.obvilio.menu.TileMap", "sprites"))[1];
        assertEquals("the rival ran its waypoints to the last", 4, Handset.getInt(rival, "currentFrame"));
    }
}
