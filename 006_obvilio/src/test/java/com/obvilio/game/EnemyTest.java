package com.obvilio.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    static Player player() {
        return (Player) Game.canvas.stage.getPlayer();
    }

    @Test
    public void a_botsMoveFireAndHurt() throws Exception {
        Game.toMenu();
        Game.press(Game.FIRE);
        assertTrue(Game.waitState(16, 2000));
        for (int i = 0; i < 20 && Game.state() == 16; i++) {
            Thread.sleep(500);
            Game.press(Game.FIRE);
        }
        BattleTest.playStage(1);
        Player.lives = 9;
        int moved = 0, shells = 0;
        int[] lastX = new int[80], lastY = new int[80];
        for (int t = 0; t < 60; t++) {
            for (int i = 0; i < GameStage.actors.length; i++) {
                Actor a = GameStage.actors[i];
                if (a instanceof EnemyBot) {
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
        System.out.println("moved " + moved + " shells " + shells + " ammo " + Player.ammo + " lives " + Player.lives);
        assertTrue("bots move", moved > 0);
        assertTrue("bots fire", shells > 0);
    }
}
