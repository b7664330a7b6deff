/*
 * Opens the function menu from the scene and checks its character and item pages. Walking down
 * picks up one item, hero 0 is set to 10 hp and hero 1 is recruited, so there are two heroes to
 * page through and someone to heal. The menu's ScreenManager is read by field name and its
 * screenIndex tells which page is open: 0 the list, 1 characters, 2 items.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

import com.obvilio.ui.ScreenManager;

/** The function menu: character pages per hero, an item used on a hero, back to the scene. */
public class FunctionMenuTest {
    @Test
    public void charactersAndItems() throws Exception {
        Game g = Game.newGame();
        Party party = Party.getInstance();
        g.hold(Game.DOWN, 10);
        g.closeMessages();
        assertEquals("picked up one 金创药", 1, party.getLevel(1));
        Hero h0 = party.getHero(0);
        h0.setHp(10);
        party.recruit(1);

        g.press(Game.SOFT_R);
        assertEquals("function menu", 3, g.canvas.state);
        // "battle" is a static field of GameCanvas, hence the null target.
        ScreenManager sm = (ScreenManager) Game.get(GameCanvas.class, null, "battle");
        g.press(Game.FIRE);
        assertEquals("人物", 1, Game.get(ScreenManager.class, sm, "screenIndex"));
        Object chars = ((Object[]) Game.get(ScreenManager.class, sm, "screens"))[1];
        g.press(Game.RIGHT);
        assertEquals("next hero", 1, Game.get(chars.getClass(), chars, "selectedRole"));
        g.press(Game.DOWN);
        int pages = (Integer) Game.get(chars.getClass(), chars, "pageCount");
        // The expected page is 2 when the sheet has more than one page, otherwise 1.
        assertEquals("next page (wraps when the five lines fit one page)", pages > 1 ? 2 : 1, Game.get(chars.getClass(), chars, "page"));
        g.press(Game.SOFT_R);
        assertEquals(0, Game.get(ScreenManager.class, sm, "screenIndex"));

        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        assertEquals("道具", 2, Game.get(ScreenManager.class, sm, "screenIndex"));
        g.press(Game.FIRE);
        g.press(Game.FIRE);
        // 10 hp plus half of max hp 50 gives 35.
        assertEquals("half of max hp 50 restored", 35, h0.getHp());
        assertEquals("used up", 0, party.getLevel(1));
        // The first SOFT_R leaves the item page, the second leaves the function menu.
        g.press(Game.SOFT_R);
        g.press(Game.SOFT_R);
        assertEquals("back to the scene", 1, g.canvas.state);
    }
}
