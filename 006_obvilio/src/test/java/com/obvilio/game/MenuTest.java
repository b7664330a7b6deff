/*
 * Walks from boot through the splash, the sound prompt and loading to the title. It then checks
 * cursor wrap, loading without a save, help paging, the about page, sound and the exit
 * confirmation. The tests run in name order, and each returns to the menu in state 2 for the next
 * one.
 */
package com.obvilio.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static int cursor() throws Exception {
        return ((Integer) Game.get(Game.canvas.controller, "menuCursor")).intValue();
    }

    /**
     * Pressing DOWN until the cursor matches reaches any item because the cursor wraps; FIRE then
     * opens it.
     */
    static void select(int item) throws Exception {
        while (cursor() != item) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    static void back() throws Exception {
        Game.press(Game.RSK);
        assertTrue("RSK goes back to the menu", Game.waitState(2, 1000));
        // This is the same 600 ms that toMenu waits for the menu panel to be in place.
        Thread.sleep(600);
    }

    @Test
    public void a0_splashSoundPromptAndLoadingReachTheTitle() throws Exception {
        Game.boot();
        assertNotNull("the MIDlet shows its canvas", Game.canvas);
        assertTrue("splash ends in the sound prompt", Game.waitState(18, 10000));
        Game.press(Game.RSK);
        assertTrue("loading ends on the title", Game.waitState(19, 10000));
        assertNotNull(GameStage.hudImages);
        assertNotNull(GameStage.weaponImages);
    }

    @Test
    public void a_menuCyclesFromNewGameToExit() throws Exception {
        Game.toMenu();
        assertEquals(3, cursor());
        Game.press(Game.UP);
        // Before a game the items run from 3 to 8, so UP from 3 wraps to 8 and DOWN from 8 goes
        // back to 3.
        assertEquals("up from the first item wraps to 退出", 8, cursor());
        Game.press(Game.DOWN);
        assertEquals("resume is not offered before a game", 3, cursor());
    }

    @Test
    public void b_loadWithoutSave() throws Exception {
        select(4);
        assertEquals("没有存档", 21, Game.state());
        back();
    }

    @Test
    public void c_helpPagesWrapAndAboutShows() throws Exception {
        select(6);
        assertEquals(8, Game.state());
        int[] m = (int[]) Game.get(Game.canvas.controller, "textMetrics");
        assertEquals("9 help lines, 6 a page", 9, m[0]);
        // LSK pages six lines at a time. From 0 it goes to 6, and because 12 would pass the 9
        // lines, the next press wraps to 0.
        Game.press(Game.LSK);
        assertEquals(6, ((Integer) Game.get(Game.canvas.controller, "textScroll")).intValue());
        Game.press(Game.LSK);
        assertEquals("after the last page it wraps", 0, ((Integer) Game.get(Game.canvas.controller, "textScroll")).intValue());
        back();
        select(7);
        assertEquals(9, Game.state());
        assertTrue(((String) Game.get(Game.canvas.controller, "textContent")).length() > 0);
        back();
    }

    @Test
    public void d_soundSettingReturnsToMenu() throws Exception {
        select(5);
        assertEquals(18, Game.state());
        // LSK answers yes to the sound prompt and returns to the menu.
        Game.press(Game.LSK);
        assertEquals(2, Game.state());
        assertEquals("yes sets volume 80", 80, GameScreen2.sound.getVolume());
        Thread.sleep(600);
    }

    @Test
    public void e_exitAsksFirst() throws Exception {
        select(8);
        assertEquals("确认退出？", 28, Game.state());
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
    }
}
