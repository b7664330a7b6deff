package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Story stage 2 (as the village head's script leaves it): the east exit changes the scene, the
 * master's script loads another script, dismisses the companion and ends the game with the win
 * text, back to the main menu.
 */
public class EndingTest {
    @Test
    public void sceneChangeScriptLoadWin() throws Exception {
        Game g = Game.newGame();
        Party party = Party.getInstance();
        party.recruit(1);
        party.setStat(0, 2);
        g.scene().resetTriggers();

        g.hold(Game.UP, 7);
        g.hold(Game.RIGHT, 55);
        assertEquals("at the east wall", 392, g.px());
        g.hold(Game.DOWN, 25);
        g.waitFor("the next scene", () -> g.canvas.state == 1 && SceneManager.sceneId == 1);
        assertEquals("placed at tile (3,6)", 3 * 16 + 8, g.px());
        assertEquals(6 * 16 + 8, g.py());

        g.hold(Game.RIGHT, 15);
        g.press(Game.FIRE);
        assertTrue(BattleManager.getInstance().isRunning());
        g.fireUntil("the win text", () -> party.getStats()[0] == 45);
        assertFalse("the companion left", party.getRecruited()[1]);
        assertEquals("恭喜通关！", ((String[]) Game.get(com.obvilio.util.TextDialog.class, g.scene().popup, "pageTexts"))[0]);
        g.fireUntil("the main menu", () -> g.canvas.state == 0 && g.title().state == 2);
    }
}
