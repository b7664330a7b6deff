/*
 * Boots once to level select, gives the save 10 points, picks level index 1 and starts its race,
 * then runs the tests in name order on that one race. Each test starts from where the last left
 * off: g_ leaves the start prompt for h_, which leaves the character map for i_.
 */
package com.obvilio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvilio.actor.Player2;
import com.obvilio.actor.Scene;

/** The race on the second level: running, keys, clock, AI racers, pause and time over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static Game g;

    @BeforeClass
    public static void boot() throws Exception {
        g = Game.toLevelSelect();
        // 10 points at save offset 10 pay for level index 1, which the next RIGHT selects.
        g.save().writeInt(10, 4, 10);
        g.press(Game.RIGHT);
        g.startRace();
    }

    static int racerState() {
        return (Integer) Game.get(Player2.class, g.player(), "state");
    }

    @Test
    public void a_autoRunAndClock() throws Exception {
        int x = g.player().posX;
        // timeLeft counts milliseconds, so a 1000 ms sleep should take off roughly 1000, allowed
        // between 500 and 1500.
        int t = (Integer) Game.get(Player2.class, g.player(), "timeLeft");
        Thread.sleep(1000);
        assertTrue("runs right by itself", g.player().posX > x);
        int spent = t - (Integer) Game.get(Player2.class, g.player(), "timeLeft");
        assertTrue("the clock follows the frame time: " + spent, spent > 500 && spent < 1500);
    }

    @Test
    public void b_jumpAndDoubleJump() throws Exception {
        // Held directly so the jump starts at once and the key is let go as soon as state 13
        // appears, leaving UP free for the second press.
        g.engine.keyPressed(Game.UP);
        g.waitFor("jump", () -> racerState() == 13);
        g.engine.keyReleased(Game.UP);
        assertTrue(g.player().velY < 0);
        // A second UP near the apex, with velY at or above -3096, gives double-jump state 16.
        g.waitFor("near the apex", () -> g.player().velY >= -3096);
        g.press(Game.UP);
        assertEquals(16, racerState());
        g.waitFor("landed", () -> racerState() != 13 && racerState() != 16);
    }

    @Test
    public void c_turnLeft() throws Exception {
        g.press(Game.LEFT);
        assertFalse(g.player().forward);
        assertTrue(g.player().velX < 0);
        g.press(Game.RIGHT);
        assertTrue(g.player().forward);
    }

    @Test
    public void d_boostSpendsEnergy() throws Exception {
        int energy = (Integer) Game.get(Player2.class, g.player(), "energy");
        // Key code 35, the # key, maps to flag 64 and boosts; 12288 is 12 pixels in 10-bit fixed
        // point.
        g.press(35);
        int spent = energy - (Integer) Game.get(Player2.class, g.player(), "energy");
        assertTrue("20480 a boost, and more each second it is held: " + spent, spent >= 20480);
        assertEquals(12288, g.player().velX);
    }

    @Test
    public void e0_skillEventSetsTheClock() throws Exception {
        // 100000 ms puts the clock at 100 s, so only the event's new value can lift it past 195 s.
        g.player().setTimeLeft(100000);
        g.waitFor("sprung over the event at x 620, skill 4 sets the clock to 200 s", () -> g.player().getTimeSeconds() > 195);
        int x = g.player().posX;
        g.waitFor("it hovers down, lands and runs on past the event", () -> g.player().posX > x);
    }

    @Test
    public void e_aiRacersFollowWaypoints() throws Exception {
        // Actors 1 and 2 are the two AI racers; both must have moved right after 500 ms.
        int x1 = Scene.actorAt(1).posX;
        int x2 = Scene.actorAt(2).posX;
        Thread.sleep(500);
        assertTrue(Scene.actorAt(1).posX > x1);
        assertTrue(Scene.actorAt(2).posX > x2);
    }

    @Test
    public void f_pauseMenuResumes() throws Exception {
        g.press(Game.RSK);
        g.waitFor("pause menu", () -> g.screen.state == 3);
        int x = g.player().posX;
        Thread.sleep(300);
        assertEquals("nothing moves while paused", x, g.player().posX);
        g.press(Game.FIRE);
        g.waitFor("race", () -> g.screen.state == 5);
    }

    @Test
    public void g_timeOverAndRetry() throws Exception {
        // 300 ms left runs out within a few 90 ms frames.
        g.player().setTimeLeft(300);
        g.waitFor("time over", () -> g.screen.state == 8);
        g.press(Game.LSK);
        g.waitFor("start prompt again", () -> g.screen.state == 24);
        // After retry the clock reads 200 s again.
        assertEquals(200, g.player().getTimeSeconds());
    }

    @Test
    public void h_timeOverQuitsToTheMap() throws Exception {
        // g_ left the start prompt up, so FIRE resumes the race.
        g.press(Game.FIRE);
        g.waitFor("race", () -> g.screen.state == 5);
        g.player().setTimeLeft(300);
        g.waitFor("time over", () -> g.screen.state == 8);
        g.press(Game.RSK);
        g.waitFor("character map", () -> g.screen.state == 35);
    }

    @Test
    public void i_pauseMenuHelpSoundAndMainMenu() throws Exception {
        g.press(Game.LSK);
        g.waitFor("level select", () -> g.screen.state == 16);
        g.startRace();
        g.press(Game.RSK);
        g.waitFor("pause menu", () -> g.screen.state == 3);
        // Two DOWNs reach help; back at the pause menu one UP reaches sound settings, and two
        // DOWNs from there land on the main menu item.
        g.press(Game.DOWN);
        g.press(Game.DOWN);
        g.press(Game.FIRE);
        g.waitFor("help", () -> g.screen.state == 10);
        g.press(Game.RSK);
        g.waitFor("back to the pause menu", () -> g.screen.state == 3);
        g.press(Game.UP);
        g.press(Game.FIRE);
        g.waitFor("sound settings", () -> g.screen.state == 14);
        g.press(Game.RSK);
        g.waitFor("back to the pause menu", () -> g.screen.state == 3);
        g.press(Game.DOWN);
        g.press(Game.DOWN);
        g.press(Game.FIRE);
        g.waitFor("main menu", () -> g.screen.state == 2);
    }
}
