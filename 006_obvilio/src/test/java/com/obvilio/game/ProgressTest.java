/*
 * Drives the running game with simulated key presses to check how mission failure, lives, the
 * saved game and the last stage carry across stages. The tests run in name order and share one
 * game session, so each starts from the screen the previous test left. For example, a ends at
 * state 19, and b presses FIRE to reach state 2. The helpers start a level, skip the intro and win
 * through the shop. The tests force outcomes by spawning projectile type 11 on a target or by
 * setting Player fields directly.
 */
package com.obvilio.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.obvilio.engine.GameUtil;

/**
 * Name order is required because no test resets the game, so running one alone or in another order
 * breaks its first waits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    static Player player() {
        return (Player) Game.canvas.stage.getPlayer();
    }

    /**
     * Waits up to 20 s for state 4, then presses FIRE up to 10 times, 200 ms apart, while the
     * stage's dialogOpen flag stays set.
     */
    static void play() throws Exception {
        Game.press(Game.FIRE);
        assertTrue("level loads", Game.waitState(4, 20000));
        for (int i = 0; i < 10 && Game.canvas.stage.dialogOpen; i++) {
            Game.press(Game.FIRE);
            Thread.sleep(200);
        }
    }

    /**
     * Expects state 16 within 2 s, then presses FIRE every 500 ms, at most 20 times, until the
     * state leaves 16. The state must then be 13.
     */
    static void skipIntro() throws Exception {
        assertTrue(Game.waitState(16, 2000));
        for (int i = 0; i < 20 && Game.state() == 16; i++) {
            Thread.sleep(500);
            Game.press(Game.FIRE);
        }
        assertEquals(13, Game.state());
    }

    static void winByShop() throws Exception {
        // The score is raised by 5300 before RSK, five RIGHT presses and FIRE pick the shop entry.
        // The win must show state 17 within 8 s.
        Player.score += 5300;
        Game.press(Game.RSK);
        for (int i = 0; i < 5; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        assertTrue("the win shows the results", Game.waitState(17, 8000));
        Thread.sleep(300);
    }

    @Test
    public void a_baseHitByEnemyShellFailsTheMission() throws Exception {
        Game.toMenu();
        Game.press(Game.FIRE);
        skipIntro();
        play();
        // Actor slot 1 must have type 27. Type-11 projectiles with zero velocity placed on its
        // position must bring state 20 with stage state 2, and a timeout gives -1 so it can't pass
        // by accident.
        Actor base = GameStage.actors[1];
        assertEquals(27, base.type);
        Projectile.spawn(11, 0, base.posX, base.posY, 0, 0, false);
        assertEquals("任务失败", 2, Game.waitState(20, 6000) ? GameStage.state : -1);
        Game.press(Game.FIRE);
        assertEquals("any key goes to the title", 19, Game.state());
    }

    @Test
    public void b_livesRunOutAfterAWin() throws Exception {
        // Starts from state 19, where a left the game.
        Game.press(Game.FIRE);
        assertTrue(Game.waitState(2, 2000));
        Thread.sleep(600);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        skipIntro();
        play();
        winByShop();
        Game.press(Game.FIRE);
        assertEquals(13, Game.state());
        play();
        assertEquals("stage 2 is level 1", 1, GameStage.levelId);
        // With no spare lives, one hit must fail the mission and leave lives at -1.
        Player.lives = 0;
        Player.ammo = 1;
        Projectile.spawn(11, 0, player().posX, player().posY, 0, 0, false);
        assertTrue("the last life lost fails the mission", Game.waitState(20, 6000));
        assertEquals(-1, Player.lives);
        Game.press(Game.FIRE);
        assertEquals(19, Game.state());
    }

    @Test
    public void c_loadRestoresTheSavedProgress() throws Exception {
        Game.press(Game.FIRE);
        assertTrue(Game.waitState(2, 2000));
        Thread.sleep(600);
        assertEquals("the menu opens on 载入游戏", 4, ((Integer) Game.get(Game.canvas.controller, "menuCursor")).intValue());
        // Score is set to 1 before loading so that the check against setting 6 proves the loaded
        // value replaced it.
        Player.score = 1;
        Game.press(Game.FIRE);
        assertEquals(13, Game.state());
        assertEquals("unlocked stage 2 is selected", 1, GameScreen2.stageIndex);
        assertEquals(GameUtil.readSetting(6), Player.score);
        assertTrue(Player.score > 0);
        assertEquals(3, Player.lives);
    }

    @Test
    public void d_newGameAfterAPauseAsksBeforeOverwriting() throws Exception {
        play();
        // Pausing and resuming through MicroEmulator's MIDlet access stands in for a handset
        // interruption and must return to menu state 2.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("the handset's pause opens the menu", 2, Game.state());
        Thread.sleep(600);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("是否覆盖存档", 22, Game.state());
        // RSK declines the overwrite at state 22 and returns to state 2, and the later FIRE and
        // LSK start a new game whose stage, list scroll, setting 0 and score must all be 0.
        Game.press(Game.RSK);
        assertEquals(2, Game.state());
        Thread.sleep(600);
        Game.press(Game.FIRE);
        Game.press(Game.LSK);
        skipIntro();
        assertEquals(0, GameScreen2.stageIndex);
        assertEquals("the list starts at stage 1 again", 0, ((Integer) Game.get(GameScreen2.class, "levelScroll")).intValue());
        assertEquals(0, GameUtil.readSetting(0));
        assertEquals(0, Player.score);
    }

    @Test
    public void e_lastStageEndsTheGame() throws Exception {
        play();
        // Setting stage 19 before the win makes the next screen state 12 rather than 13. The 2200
        // ms sleep lets that screen accept the FIRE that returns to state 2.
        GameScreen2.stageIndex = 19;
        winByShop();
        Game.press(Game.FIRE);
        assertEquals("游戏结束", 12, Game.state());
        Thread.sleep(2200);
        Game.press(Game.FIRE);
        assertEquals(2, Game.state());
    }
}
