/*
 * Drives the first level's race past its world objects in track order, one test per object, and
 * each test takes over the running game where the one before left it. One static Game is booted to
 * the level select and started once for the class. NAME_ASCENDING ordering over the a_ to g_
 * prefixes keeps that sequence, so renaming a test can reorder the run and strand later waits.
 * Positions and speeds are fixed point with 10 fraction bits, hence the shifts by 10 when
 * comparing pixels.
 */
package com.obvilio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvilio.actor.Player2;
import com.obvilio.actor.Scene;
import com.obvilio.actor.Sprite;

/** The world objects of the first level, met in their order along the track. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Shared by every test, so game state carries over from one test to the next and no test can
     * run alone.
     */
    static Game g;

    @BeforeClass
    public static void boot() throws Exception {
        g = Game.toLevelSelect();
        g.startRace();
    }

    /**
     * Reads the named field of the player as declared in Player2; the cast needs an Integer value,
     * so only int fields can be asked for.
     */
    static int racer(String field) {
        return (Integer) Game.get(Player2.class, g.player(), field);
    }

    /**
     * Looks only at scene slots 3 through 34 and returns the first non-null actor of the given
     * type, or null when none is there.
     */
    static Sprite actorOfType(int type) {
        for (int i = 3; i < 35; i++) {
            Sprite s = Scene.actorAt(i);
            if (s != null && s.type == type) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void a_tutorialPromptWaitsForItsKey() throws Exception {
        // The prompt keeps screen state 23 until its own key arrives: LEFT must leave it at 23,
        // and only UP lets the race (state 5) go on.
        g.waitFor("key prompt", () -> g.screen.state == 23);
        g.press(Game.LEFT);
        assertEquals("another key is ignored", 23, g.screen.state);
        g.press(Game.UP);
        g.waitFor("race", () -> g.screen.state == 5);
    }

    @Test
    public void b_boostPadSpeedsUp() throws Exception {
        // 320 << 10 is x = 320 px in fixed point; the expected velX of 12288 is 12 << 10.
        g.waitFor("past the pad", () -> g.player().posX > (320 << 10));
        assertEquals(12288, g.player().velX);
    }

    @Test
    public void c_gaugePickup() throws Exception {
        g.waitFor("gauge", () -> racer("gauge") == 10);
    }

    @Test
    public void d_scriptEventsSpawnAndWaitForAKey() throws Exception {
        // The monkey only counts once it stands exactly at x = 648 px.
        g.waitFor("monkey from event 4", () -> actorOfType(4) != null && actorOfType(4).posX == 648 << 10);
        g.waitFor("sway enemy from event 3", () -> actorOfType(18) != null);
        g.waitFor("key-wait actor from event 7", () -> actorOfType(44) != null);
        g.press(Game.FIRE);
        assertTrue("it leaves on its key", actorOfType(44) == null);
    }

    @Test
    public void e_timePickupAdds30s() throws Exception {
        g.waitFor("time pickup", () -> g.player().getTimeSeconds() > 205);
    }

    @Test
    public void f_beeTurnsAtItsRangeAndComesBack() throws Exception {
        g.waitFor("bee", () -> actorOfType(6) != null);
        Sprite bee = actorOfType(6);
        // Held in a one-element array so the lambda below can update the lowest x seen while
        // polling.
        int[] least = {bee.posX};
        g.waitFor("the bee comes back", () -> {
            least[0] = Math.min(least[0], bee.posX);
            return bee.posX > least[0];
        });
        // least[0] >> 10 is the leftmost pixel the bee reached, measured from x 1000: a bee that
        // turned at 984 gives 16, inside the asserted window 16..23.
        int flown = 1000 - (least[0] >> 10);
        assertTrue("left its range of one 16 px cell, turning on the step that reached it: " + flown, flown >= 16 && flown < 24);
    }

    @Test
    public void g_flyingCarpet() throws Exception {
        // Waits for racer state 29, riding the carpet, then for screen state 13, the finish.
        g.waitFor("riding the carpet", () -> racer("state") == 29);
        g.waitFor("finish", () -> g.screen.state == 13);
    }
}
