package com.obvilio.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameStage stage() {
        return Game.canvas.stage;
    }

    static Player player() {
        return (Player) stage().getPlayer();
    }

    @Test
    public void a_newGameIntroDialogueThenStageSelect() throws Exception {
        Game.toMenu();
        assertEquals(3, ((Integer) Game.get(Game.canvas.controller, "menuCursor")).intValue());
        Game.press(Game.FIRE);
        assertTrue("intro dialogue", Game.waitState(16, 2000));
        for (int i = 0; i < 20 && Game.state() == 16; i++) {
            Thread.sleep(500);
            Game.press(Game.FIRE);
        }
        assertEquals("stage select after the dialogue", 13, Game.state());
        assertEquals(3, Player.lives);
        Game.press(Game.DOWN);
        assertEquals("only stage 1 is open", 0, GameScreen2.stageIndex);
        Game.press(Game.FIRE);
        assertTrue("level loads", Game.waitState(14, 15000));
        assertTrue("iris opens on play", Game.waitState(4, 5000));
    }

    @Test
    public void b_moveAndFire() throws Exception {
        Thread.sleep(300);
        System.out.println("dialogOpen " + stage().dialogOpen + " player " + (player().posX >> 10) + "," + (player().posY >> 10));
        for (int i = 0; i < 10 && stage().dialogOpen; i++) {
            Game.press(Game.FIRE);
            Thread.sleep(300);
        }
        assertFalse("the mission dialog closes", stage().dialogOpen);
        int y = player().posY;
        Game.hold(Game.UP, 800);
        System.out.println("player " + (player().posX >> 10) + "," + (player().posY >> 10) + " action " + player().action);
        assertTrue("up moves the tank up", player().posY < y);
        int x = player().posX;
        Game.hold(Game.LEFT, 800);
        assertTrue("left moves the tank left", player().posX < x);
        Game.hold(Game.UP, 150);
        int shells = count(8);
        Game.hold(Game.FIRE, 200);
        boolean seen = false;
        for (int i = 0; i < 20 && !seen; i++) {
            seen = count(8) > shells;
            Thread.sleep(30);
        }
        assertTrue("fire launches a shell", seen);
        Thread.sleep(3000);
        System.out.println("bots " + (count(1) + count(2) + count(3) + count(4) + count(6)) + " remaining " + stage().remaining);
    }

    @Test
    public void c_pauseMenuAndResume() throws Exception {
        Game.press(Game.LSK);
        assertEquals("LSK in play opens the menu", 2, Game.state());
        assertEquals(2, ((Integer) Game.get(Game.canvas.controller, "menuCursor")).intValue());
        Thread.sleep(600);
        Game.press(Game.FIRE);
        assertEquals("返回游戏 resumes play", 4, Game.state());
    }

    @Test
    public void d_shopBuysWithMoney() throws Exception {
        Player.score = 700;
        int armour = Player.upgradeLevels[0];
        Game.press(Game.RSK);
        assertEquals("RSK in play opens the shop", 23, Game.state());
        Game.press(Game.FIRE);
        assertEquals("too little money keeps the shop open", 23, Game.state());
        Player.score = 2000;
        Game.press(Game.FIRE);
        assertEquals("a purchase returns to play", 4, Game.state());
        assertEquals("item 14 costs 1000", 1000, Player.score);
        assertEquals("armour level up", armour + 1, Player.upgradeLevels[0]);
    }

    @Test
    public void e_instantWinResultsAndNextStageSaved() throws Exception {
        Player.score = 5200;
        Game.press(Game.RSK);
        for (int i = 0; i < 5; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(12, GameScreen2.itemIds[((Integer) Game.get(Game.canvas.controller, "itemCursor")).intValue()]);
        Game.press(Game.FIRE);
        assertTrue("the win shows the results", Game.waitState(17, 8000));
        Thread.sleep(300);
        Game.press(Game.FIRE);
        assertEquals("next: stage select", 13, Game.state());
        assertEquals(1, GameScreen2.stageIndex);
        assertEquals("stage 2 unlocked and saved", 1, com.obvilio.engine.GameUtil.readSetting(0));
        assertEquals(200, com.obvilio.engine.GameUtil.readSetting(6));
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameStage.actors.length; i++) {
            if (GameStage.actors[i] != null && GameStage.actors[i].type == type) {
                n++;
            }
        }
        return n;
    }
}
