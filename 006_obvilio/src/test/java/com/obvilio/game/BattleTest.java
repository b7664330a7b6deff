/*
 * Plays stages in the emulator and checks combat, script events, timed waves and the boss. The
 * tests run in name order and share one game session, each starting where the last one left it. d_
 * sorts after d0_ and d1_ because the underscore follows the digits in ASCII. Shells are placed
 * straight on their targets with Projectile.spawn instead of being aimed.
 */
package com.obvilio.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvilio.engine.GameUtil;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Player player() {
        return (Player) Game.canvas.stage.getPlayer();
    }

    /**
     * Scans the actor slots in order and returns the first active match. A negative type matches
     * any active EnemyBot, and null means nothing matched.
     */
    static Actor find(int type) {
        for (int i = 0; i < GameStage.actors.length; i++) {
            Actor a = GameStage.actors[i];
            if (a != null && a.active && (a.type == type || type < 0 && a instanceof EnemyBot)) {
                return a;
            }
        }
        return null;
    }

    /** Selects stage (0-based) from the list and waits for play with the mission dialog closed. */
    static void playStage(int stage) throws Exception {
        // Opening stages up to 19 through reflection lets DOWN walk the list to any index. The
        // loop only moves downward, so the selection must start at or before the wanted index.
        Game.set(GameScreen2.class, "unlockedStage", new Integer(19));
        while (GameScreen2.stageIndex < stage) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertTrue("level loads", Game.waitState(4, 20000));
        // Waits up to 4 s for the mission dialog to appear. It then presses FIRE up to ten times
        // until the dialog closes.
        for (int i = 0; i < 40 && !Game.canvas.stage.dialogOpen; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 10 && Game.canvas.stage.dialogOpen; i++) {
            Game.press(Game.FIRE);
            Thread.sleep(200);
        }
    }

    @Test
    public void a_wavesComeAndShellsKillThemToWin() throws Exception {
        Game.toMenu();
        Game.press(Game.FIRE);
        ProgressTest.skipIntro();
        playStage(0);
        assertEquals("level 0 counts 4 enemies", 4, Game.canvas.stage.remaining);
        // Each round drops a player shell with no velocity on a bot. If the bot's slot holds
        // another actor 250 ms later, the bot was removed and the score must have grown. State 0
        // is play, and the loop stops once the state changes.
        for (int n = 0; n < 300 && GameStage.state == 0; n++) {
            Actor bot = find(-1);
            if (bot != null) {
                int score = Player.score;
                Projectile.spawn(8, 0, bot.posX, bot.posY, 0, 0, false);
                Thread.sleep(250);
                if (GameStage.actors[bot.id] != bot) {
                    assertTrue("a kill scores", Player.score > score);
                }
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals("clearing the waves completes the mission", 1, GameStage.state);
        assertEquals(4, GameStage.killCount);
        assertEquals(0, Game.canvas.stage.remaining);
        assertTrue(Game.waitState(17, 8000));
        Game.press(Game.FIRE);
    }

    @Test
    public void b_popupTriggerAndPlatform() throws Exception {
        playStage(1);
        Actor platform = find(20);
        assertNotNull(platform);
        int y = platform.posY;
        Game.hold(Game.UP, 1500);
        assertEquals("the trigger area opens its popup", 25, Game.state());
        assertEquals("侦察报告", GameScreen2.popupTitle);
        for (int i = 0; i < 10 && Game.state() == 25; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(4, Game.state());
        assertTrue("the platform moves", platform.posY != y);
        // Nine lives keep enemy fire from ending the run during the three-second sample.
        Player.lives = 9;
        int moved = 0, shells = 0;
        int[] lastX = new int[80], lastY = new int[80];
        for (int t = 0; t < 30; t++) {
            for (int i = 0; i < GameStage.actors.length; i++) {
                Actor a = GameStage.actors[i];
                if (a instanceof EnemyBot) {
                    // A zero last x marks a slot not yet seen, so a bot's first sighting is not
                    // counted as a move.
                    if (lastX[i] != 0 && (lastX[i] != a.posX || lastY[i] != a.posY)) {
                        moved++;
                    }
                    lastX[i] = a.posX;
                    lastY[i] = a.posY;
                }
                if (a != null && a.type == 11) {
                    shells++;
                }
            }
            Thread.sleep(100);
        }
        assertTrue("bots move", moved > 0);
        assertTrue("bots fire", shells > 0);
    }

    @Test
    public void c_shopHintAtThousand() throws Exception {
        // Clearing setting 10 makes the hint due again. Afterwards the setting must read 1, so the
        // hint is not shown twice.
        GameUtil.writeSetting(10, 0);
        Player.score = 1000;
        Thread.sleep(300);
        assertEquals("money 1000 shows the shop hint", 3, GameStage.state);
        Game.press(Game.RSK);
        Game.press(Game.RSK);
        Thread.sleep(300);
        assertEquals(0, GameStage.state);
        assertEquals("the hint is shown once", 1, GameUtil.readSetting(10));
    }

    @Test
    public void d0_timedReserveWave() throws Exception {
        ProgressTest.winByShop();
        Game.press(Game.FIRE);
        playStage(2);
        assertEquals(2, GameStage.levelId);
        assertTrue("enemy starts the clock", GameStage.timerActive);
        int before = Game.canvas.stage.remaining;
        // Shortening timeLimit to 500 lets the clock run out within the one-second sleep. The
        // reserve then adds two enemies and turns on spawner 5.
        Game.set(Game.canvas.stage, "timeLimit", new Long(500));
        Thread.sleep(1000);
        assertFalse(GameStage.timerActive);
        assertEquals("the reserve joins when time is up", before + 2, Game.canvas.stage.remaining);
        assertTrue(((boolean[]) Game.get(GameStage.class, "spawnerActive"))[5]);
    }

    @Test
    public void d1_aTimedStageWonInTimeStartsNoClockOnTheNext() throws Exception {
        Game.press(Game.LSK);
        Thread.sleep(600);
        Game.press(Game.FIRE);
        ProgressTest.winByShop();
        Game.press(Game.FIRE);
        // Earlier tests moved the selection past stage 2, so UP steps back.
        while (GameScreen2.stageIndex > 2) {
            Game.press(Game.UP);
        }
        playStage(2);
        assertTrue(GameStage.timerActive);
        ProgressTest.winByShop();
        Game.press(Game.FIRE);
        playStage(3);
        assertEquals(3, GameStage.levelId);
        assertFalse("no reserve wave without a clock", ((boolean[]) Game.get(GameStage.class, "spawnerActive"))[5]);
    }

    @Test
    public void d_bossScriptAndBossDefeat() throws Exception {
        Game.press(Game.LSK);
        Thread.sleep(600);
        Game.press(Game.FIRE);
        ProgressTest.winByShop();
        Game.press(Game.FIRE);
        playStage(4);
        // Stage index 4 loads level id 5, so the index and the level id differ here.
        assertEquals(5, GameStage.levelId);
        EnemyTank boss = (EnemyTank) find(7);
        assertNotNull(boss);
        assertNotNull("weather 1 starts the rain", Game.get(Bullet.class, "renderer"));
        // With health 1, a single shell finishes the boss.
        Game.set(boss, "health", new Integer(1));
        Projectile.spawn(8, 0, boss.posX, boss.posY, 0, 0, false);
        Thread.sleep(500);
        assertEquals("the boss falls: mission complete", 1, GameStage.state);
    }
}
