/*
 * Drives the main and pause menus of one booted game by keys and checks the states and save bytes
 * each choice reaches. Tests run in name order and lean on each other: a_ needs no save yet, f_
 * saves and then starts a new game, and g_ needs play running as f_ leaves it. a_ to e_ end on the
 * main menu, state 2.
 */
package com.obvilio.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's items, the pause menu, game over and the overwrite question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        Game.toMenu();
    }

    /** Moves the highlight to item i and confirms it. */
    static void select(int i) throws Exception {
        // menuIdle waits for animStep 3 so no press is lost. The six UP presses aim the highlight
        // at item 0, then i DOWN presses count from there: select(3) is six UP, three DOWN, then
        // FIRE.
        Game.menuIdle();
        for (int k = 0; k < 6; k++)
            Game.press(Game.UP);
        for (int k = 0; k < i; k++)
            Game.press(Game.DOWN);
        Game.press(Game.FIRE);
    }

    @Test
    public void a_loadWithoutSaveShowsNoSave() throws Exception {
        select(1);
        // With nothing saved yet, the load item gives state 27.
        assertTrue(Game.waitState(27, 2000));
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
    }

    @Test
    public void b_volumeLevelsAndOff() throws Exception {
        select(3);
        assertTrue(Game.waitState(23, 2000));
        // DOWN and FIRE set volume 50 and store 1 in save byte 0. Two more DOWN and FIRE turn
        // sound off and store 0xFF, which the signed readInt returns as -1.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.soundOn);
        assertEquals(50, ((Integer) Game.get(GameCanvas.soundManager, "volume")).intValue());
        assertEquals(1, Game.gc.saveStore.readInt(0, 1));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertFalse(GameCanvas.soundOn);
        assertEquals(-1, Game.gc.saveStore.readInt(0, 1));
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
    }

    @Test
    public void c_helpPagesAndAbout() throws Exception {
        select(4);
        assertTrue(Game.waitState(10, 2000));
        // LSK pages the help text: textScroll goes from 0 to 5, then back to 0.
        assertEquals(0, ((Integer) Game.get(Game.gc, "textScroll")).intValue());
        Game.press(Game.LSK);
        assertEquals(5, ((Integer) Game.get(Game.gc, "textScroll")).intValue());
        Game.press(Game.LSK);
        assertEquals(0, ((Integer) Game.get(Game.gc, "textScroll")).intValue());
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
        select(5);
        assertTrue(Game.waitState(11, 2000));
        assertTrue(((String) Game.get(Game.gc, "pageText")).startsWith("About"));
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
    }

    @Test
    public void d_moreGamesAsksThePlatformAndStays() throws Exception {
        select(2);
        Thread.sleep(500);
        assertEquals(2, Game.state());
    }

    @Test
    public void e_patrolEndsTheGame() throws Exception {
        select(0);
        assertTrue(Game.introToPlay());
        // Walking left to x 20 in stage 0 ends the game with state 8.
        Game.walkTo(Game.LEFT, 0, 20);
        assertTrue(Game.waitState(8, 3000));
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
    }

    @Test
    public void f_pauseMenuAndOverwriteQuestion() throws Exception {
        select(0);
        assertTrue(Game.introToPlay());
        // LSK pauses (3) and FIRE resumes (5). Item 1 of the pause menu gives 28; after RSK the
        // highlight is expected still on item 1, so one DOWN reaches 29.
        Game.press(Game.LSK);
        assertEquals(3, Game.state());
        Game.press(Game.FIRE);
        assertEquals(5, Game.state());
        Game.press(Game.LSK);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(28, Game.state());
        Game.press(Game.RSK);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(29, Game.state());
        Game.press(Game.RSK);
        assertEquals(3, Game.state());
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(20, Game.state());
        Game.press(Game.RSK);
        assertEquals(5, Game.state());
        // On a freshly opened pause menu, three DOWN select item 3, and LSK saves: marker byte 81
        // becomes 2.
        Game.press(Game.LSK);
        for (int k = 0; k < 3; k++)
            Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.LSK);
        assertTrue(Game.waitState(2, 1000));
        assertEquals(2, Game.gc.saveStore.readValue(81, 1));
        // With a save present, New Game asks first (15). RSK keeps the save; LSK resets the store
        // to marker 0 and starts stage 0, leaving play running.
        select(0);
        assertTrue(Game.waitState(15, 2000));
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
        select(0);
        assertTrue(Game.waitState(15, 2000));
        Game.press(Game.LSK);
        assertEquals(0, Game.gc.saveStore.readValue(81, 1));
        assertTrue(Game.introToPlay());
        assertEquals(0, GameCanvas.currentStage);
    }

    @Test
    public void g_pauseAppPausesThenExitAsksFirst() throws Exception {
        // pauseApp during play opens the pause menu.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        assertEquals(3, Game.state());
        for (int k = 0; k < 3; k++)
            Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.LSK);
        assertTrue(Game.waitState(2, 1000));
        Game.menuIdle();
        // RSK on the menu asks before exiting (20): RSK declines, LSK gives 38.
        Game.press(Game.RSK);
        assertTrue(Game.waitState(20, 2000));
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
        Game.menuIdle();
        Game.press(Game.RSK);
        assertTrue(Game.waitState(20, 2000));
        Game.press(Game.LSK);
        assertEquals(38, Game.state());
    }
}
