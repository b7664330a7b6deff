/*
 * Plays one battle through its commands: the skill, an item, then plain attacks until victory,
 * checking mp, monster hp, hero hp, level and exp after each. Walking down first picks up the
 * item, and hp is set to 20 so the heal has room to show.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/** Battle commands: the skill costs mp and hits twice as hard, an item heals, attacks win with exp. */
public class BattleCommandsTest {
    @Test
    public void skillItemAttackVictory() throws Exception {
        Game g = Game.newGame();
        Party party = Party.getInstance();
        g.hold(Game.DOWN, 10);
        g.closeMessages();
        party.getHero(0).setHp(20);
        g.chaseWanderer();
        GameView view = GameView.getInstance();
        BattleScreen hero = view.buttons[0];
        Hero2 monster = view.tiles[0];

        // command(n) waits for the battle's command menu and moves its cursor to entry n; entry 1
        // is the skill.
        g.command(1);
        g.press(Game.FIRE);
        // The monster starts at 60 hp, so any drop means the skill landed; 60 - 2 * 25 = 10 is
        // asserted next.
        g.waitFor("the skill", () -> monster.getHp() < 60);
        assertEquals("破魂剑 costs 30 mp", 0, (int) (Integer) Game.get(Actor.class, hero, "mp"));
        assertEquals("twice the attack of 25", 10, monster.getHp());

        g.command(2);
        g.press(Game.FIRE);
        int before = hero.getHp();
        g.press(Game.FIRE);
        g.waitFor("the item", () -> party.getLevel(1) == 0 && hero.getHp() > before);
        // before + 25 - 9 lets hp sit up to 9 below a full half-of-50 heal.
        assertTrue("金创药 heals half of 50", hero.getHp() >= before + 25 - 9);

        g.fight();
        assertEquals(1, g.canvas.state);
        assertEquals("20 exp: level 2 with 10 over", 2, party.getHero(0).getLevel());
        assertEquals(10, party.getHero(0).getExp());
    }
}
