/*
 * Plays one session from the menu through the opening talk, an NPC talk whose cut-scene ends in a
 * scripted battle, and the recruit that follows it. Between steps it checks the player's position,
 * the party stats and hero levels. Every step builds on the one before, since the same Game,
 * SceneManager and Party singleton carry through.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The opening talk (the player disabled meanwhile), then NPC talk and its cut-scene: messages, a walked path, the black cover, a scripted battle won with
 * experience and level-up, then a recruit and the next story stage.
 */
public class TalkTest {
    @Test
    public void talkCutSceneBattleRecruit() throws Exception {
        Game g = Game.toMenu();
        g.press(Game.FIRE);
        // Waits for canvas state 1 with a scene whose popup is open, so the opening talk is
        // showing before the input is tried.
        g.waitFor("first scene", () -> g.canvas.state == 1 && g.scene() != null && g.scene().popup != null);
        assertFalse("the opening talk disables the player", g.player().active);
        g.hold(Game.RIGHT, 3);
        // Holding right must leave the disabled player at x 100.
        assertEquals(100, g.px());
        g.closeMessages();
        assertTrue("and enables it after", g.player().active);
        SceneManager sm = g.scene();
        Party party = Party.getInstance();
        assertEquals("the opening talk sets stage 1", 1, party.getStats()[0]);
        assertTrue("and recruits hero 0", party.getRecruited()[0]);

        g.hold(Game.RIGHT, 8);
        // Eight frames of right end at 136 because the NPC blocks the way.
        assertEquals("stopped by the NPC", 136, g.px());
        g.press(Game.FIRE);
        assertNotNull("talk opens a message", sm.popup);
        assertTrue(BattleManager.getInstance().isRunning());
        boolean covered = false;
        // Presses fire up to 60 times until state 2 and ORs in fullScreen on each pass, since the
        // cover shows for only part of the cut-scene and one check could miss it.
        for (int i = 0; i < 60 && g.canvas.state != 2; i++) {
            covered |= (Boolean) Game.get(SceneManager.class, sm, "fullScreen");
            g.press(Game.FIRE);
        }
        assertTrue("the cut-scene covers the screen", covered);
        assertEquals("scripted battle", 2, g.canvas.state);
        assertFalse((Boolean) Game.get(SceneManager.class, sm, "fullScreen"));
        // The centre of tile 6 with 16-pixel tiles is 6 * 16 + 8 = 104.
        assertEquals("the player walked the path to tile 6", 6 * 16 + 8, g.px());
        GameView view = GameView.getInstance();
        g.waitFor("the battle", () -> view.state == 0);
        assertEquals(40, view.tiles[0].getMaxHp());
        assertFalse("no flight from a scripted battle", (Boolean) Game.get(BattleScreen.class, view.buttons[0], "canFlee"));

        g.fight();
        assertEquals(1, g.canvas.state);
        Hero h0 = party.getHero(0);
        // 30 exp pays 10 for level 2 and 15 for level 3, leaving 30 - 10 - 15 = 5.
        assertEquals("30 exp: level 1 needs 10, level 2 needs 15", 3, h0.getLevel());
        assertEquals(5, h0.getExp());
        g.closeMessages();
        assertTrue("recruited after the battle", party.getRecruited()[1]);
        assertEquals(2, party.getStats()[0]);
        Hero h1 = party.getHero(1);
        assertEquals("joins at hero 0's level", 3, h1.getLevel());
        assertTrue("with exp below the next level", h1.getExp() < h1.getExpNeeded());
        assertFalse(BattleManager.getInstance().isRunning());
    }
}
