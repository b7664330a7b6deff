package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/** A roaming sprite's touch starts a random battle with a monster of the story stage; flight. */
public class EncounterTest {
    @Test
    public void encounterAndFlee() throws Exception {
        Game g = Game.newGame();
        g.chaseWanderer();
        assertEquals("battle", 2, g.canvas.state);
        assertNull("the roaming sprite is gone", g.scene().getSpriteById(4));
        GameView view = GameView.getInstance();
        g.waitFor("the monster", () -> view.tiles[0].data != null);
        assertEquals("stage 1 monster", 1, view.tiles[0].data.getSpeed());
        assertEquals(60, view.tiles[0].getMaxHp());
        // flee until it works: a failed try gives the turn on ("逃跑失败"), success ends the battle
        for (int i = 0; i < 15 && g.canvas.state == 2; i++) {
            g.command(3);
            g.press(Game.FIRE);
            g.waitFor("the flight result", () -> view.state == 14 || view.state == 6 || view.state == 13);
            g.fireUntil("the flight text closed", () -> g.canvas.state != 2 || view.state != 14 && view.state != 6);
        }
        assertEquals("back to the scene", 1, g.canvas.state);
        assertEquals("no experience from flight", 0, Party.getInstance().getHero(0).getExp());
    }
}
