/*
 * Drives the level select and main menu by key presses to check two things: a level's cost blocks
 * entry without enough points, and continue and new game read and erase the saved record. Each
 * test boots its own MIDlet through Race and waits on a flow state after every key, because
 * screens change on the game's own thread.
 */
package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {
    /** With no points, level 1 (cost 10) says "points too low"; level 0 (cost 0) loads; back leaves. */
    @Test
    public void levelCostGatesEntry() throws Exception {
        Race race = Race.boot();
        race.toMainMenu();
        race.newGame();
        // With no save the points are zero, so level 1 (cost 10) cannot be afforded.
        race.press(Handset.RIGHT);
        assertEquals(1, Handset.getInt(race.flow(), "levelIndex"));
        race.press(Handset.FIRE);
        race.waitState(Race.POINTS_TOO_LOW, 3000);
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.LEVEL_SELECT, 3000);
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.MAIN_MENU, 3000);
        // A second new game puts the select back at level 0, whose cost of 0 lets enterLevel reach
        // PLAY.
        race.newGame();
        race.enterLevel();
    }

    /** Continue with a save opens the level select with the saved points; a new game asks, and erases the save on yes. */
    @Test
    public void continueAndEraseSave() throws Exception {
        Race race = Race.afterFirstLevel();
        int points = Race.savedPoints(race.save());
        assertTrue(points > 0);
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.MAIN_MENU, 3000);
        // DOWN moves to continue, the second menu item.
        race.press(Handset.DOWN);
        race.press(Handset.FIRE);
        race.waitState(Race.LEVEL_SELECT, 3000);
        assertEquals(points, Handset.getInt(race.flow(), "points"));
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.MAIN_MENU, 3000);
        // UP returns to new game, which asks before erasing because a save exists.
        race.press(Handset.UP);
        race.press(Handset.FIRE);
        race.waitState(Race.ERASE_SAVE, 3000);
        race.press(Handset.SOFT_LEFT);
        race.waitState(Race.MAIN_MENU, 3000);
        assertEquals(points, Race.savedPoints(race.save()));
        race.press(Handset.FIRE);
        race.waitState(Race.ERASE_SAVE, 3000);
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.STORY, 3000);
        assertEquals(0, Race.savedPoints(race.save()));
        // Byte 14 is level 0's score byte, which is cleared along with the points.
        assertEquals(0, race.save()[14]);
    }
}
