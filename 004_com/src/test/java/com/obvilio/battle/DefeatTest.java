/*
 * Sets the hero to 1 hp and starts a battle through the roaming sprite. Then it answers each open
 * command menu with FIRE until the view reaches state 3, and presses FIRE until the main menu
 * (canvas 0, title 2) returns.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/** A lost battle shows "失败了！" and ends the game at the main menu. */
public class DefeatTest {
    @Test
    public void defeatIsGameOver() throws Exception {
        Game g = Game.newGame();
        Party.getInstance().getHero(0).setHp(1);
        g.chaseWanderer();
        assertEquals(2, g.canvas.state);
        GameView view = GameView.getInstance();
        g.waitFor("defeat", () -> {
            if (view.state == 0 && Game.get(BattleScreen.class, null, "menu") != null) {
                g.press(Game.FIRE);
            }
            return view.state == 3;
        });
        g.fireUntil("game over to the main menu", () -> g.canvas.state == 0 && g.title().state == 2);
    }
}
