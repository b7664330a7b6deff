/*
 * Plays one game from the main menu in test-name order, each test going on from where the last
 * stopped: a new game in stage 0, a talk and cut scene, the exit to stage 1, a pause save, a load,
 * the ending and the purchase prompt. Positions are pixels shifted left 10, so >> 10 gives pixels
 * and >> 13 gives 8-pixel tiles.
 */
package com.obvilio.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game played from the main menu: stage 0 to its exit, stage 1, save, load, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        Game.toMenu();
    }

    static MapData player() {
        return Game.gc.currentScene.getPlayer();
    }

    @Test
    public void a_newGameLoadsStageWithIntroAndTitle() throws Exception {
        // The menu starts on item 0, so FIRE begins a new game: loading (4), the intro (31), then
        // play.
        Game.press(Game.FIRE);
        assertTrue(Game.waitState(4, 3000));
        assertTrue(Game.waitState(31, 3000));
        // the intro dialogue waits for fire on each line, then the stage title types out
        assertTrue(Game.introToPlay());
        assertEquals("\u7b2c", ((String[]) Game.get(Game.gc, "lineBuffer"))[1]);
        assertEquals(0, GameCanvas.currentStage);
    }

    @Test
    public void b_walkCollideCameraTalk() throws Exception {
        int sy = Game.gc.engine.scrollY;
        Game.hold(Game.UP, 3000);
        // Holding UP for 3 s stops the player at 160,210 against the inspector, and the camera has
        // scrolled up.
        assertEquals(160, player().posX >> 10);
        assertEquals(210, player().posY >> 10);
        assertTrue(Game.gc.engine.scrollY < sy);
        Thread.sleep(300);
        assertTrue(Game.gc.getSceneHost().markerOn);
        assertTrue("name label", ((Integer) Game.get(Game.gc.currentScene, "labelTime")).intValue() > 0);
        // FIRE beside the character opens text, mode 2. Reading it sets saveValue to 1 and turns
        // the marker off.
        Game.press(Game.FIRE);
        assertEquals(2, GameMode.mode);
        Game.readText();
        assertEquals(1, Game.gc.currentScene.saveValue);
        assertFalse(Game.gc.getSceneHost().markerOn);
        // the cut scene: the player's pose 6, then the inspector halts facing left
        assertEquals(3, GameMode.mode);
        assertEquals(6, player().action);
        Thread.sleep(3000);
        assertEquals(0, GameMode.mode);
    }

    @Test
    public void c_exitClearsStageSavesAndLoadsNext() throws Exception {
        // Right, then up, reaches the exit. Stage 1 loads and is saved at once: marker byte 81
        // holds 2, and byte 1 holds the stage.
        Game.hold(Game.RIGHT, 3500);
        Game.hold(Game.UP, 4000);
        assertTrue(Game.waitState(5, 15000));
        assertEquals(1, GameCanvas.currentStage);
        assertEquals(2, Game.gc.saveStore.readValue(81, 1));
        assertEquals(1, Game.gc.saveStore.readInt(1, 1));
    }

    @Test
    public void d_pauseSavesToMainMenu() throws Exception {
        Game.walkTo(Game.LEFT, 0, 130);
        // The tile the player stands on is what the pause save stores at readAt 4 and 5, bytes 44
        // and 45. For example, 130 px gives 130 >> 3 = 16.
        int x = player().posX >> 13;
        int y = player().posY >> 13;
        Game.press(Game.LSK);
        assertEquals(3, Game.state());
        for (int i = 0; i < 3; i++)
            Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(41, Game.state());
        Game.press(Game.LSK);
        assertTrue(Game.waitState(2, 1000));
        assertEquals(2, Game.gc.saveStore.readValue(81, 1));
        assertEquals(1, Game.gc.saveStore.readInt(1, 1));
        assertEquals(1, Game.gc.saveStore.readAt(3, 1));
        assertEquals(x, Game.gc.saveStore.readAt(4, 1));
        assertEquals(y, Game.gc.saveStore.readAt(5, 1));
    }

    @Test
    public void e_loadResumesWhereSaved() throws Exception {
        Game.menuIdle();
        // From the top of the menu, one DOWN picks Load. Play resumes in stage 1 at x tile 16.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitState(5, 10000));
        assertEquals(1, GameCanvas.currentStage);
        assertEquals(130 >> 3, player().posX >> 13);
    }

    @Test
    public void f_endingAfterTalkingToAi() throws Exception {
        Game.walkTo(Game.RIGHT, 0, 240);
        Game.walkTo(Game.UP, 1, 200);
        // Talking at 240,200 sets unlockFlags[1] and opens the ending (21). FIRE steps it to
        // subState 3, and it reaches 4 by itself.
        Game.press(Game.FIRE);
        assertEquals(2, GameMode.mode);
        Game.readText();
        assertEquals(1, GameCanvas.unlockFlags[1]);
        assertTrue(Game.waitState(21, 3000));
        for (int i = 0; i < 30 && ((Integer) Game.get(Game.gc, "subState")).intValue() < 3; i++) {
            Thread.sleep(150);
            Game.press(Game.FIRE);
        }
        Thread.sleep(1500);
        assertEquals(4, ((Integer) Game.get(Game.gc, "subState")).intValue());
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
    }

    @Test
    public void g_purchasePromptStaysLocked() throws Exception {
        Game.menuIdle();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitState(5, 10000));
        // round the patrol at the lower left
        Game.walkTo(Game.UP, 1, 260);
        Game.walkTo(Game.LEFT, 0, 80);
        Game.walkTo(Game.UP, 1, 200);
        Game.press(Game.FIRE);
        Game.readText();
        assertEquals(1, Game.gc.currentScene.saveValue);
        Game.walkTo(Game.RIGHT, 0, 290);
        Game.walkTo(Game.UP, 1, 40);
        assertTrue(Game.waitState(39, 2000));
        Game.press(Game.LSK);
        assertEquals(36, Game.state());
        Thread.sleep(1000);
        assertEquals(36, Game.state());
        assertEquals(1, GameCanvas.currentStage);
    }
}
