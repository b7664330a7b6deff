/*
 * Walks down onto the item sprite in the first scene. The item (id 1) should be added to the
 * party, a popup with the pickup text should open and the sprite (id 3) should be removed. Closing
 * the popup should leave one item slot.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/** Touching an item sprite adds the item to the party and says so. */
public class PickupTest {
    @Test
    public void pickUpItem() throws Exception {
        Game g = Game.newGame();
        Party party = Party.getInstance();
        assertEquals(0, party.getLevel(1));
        // Holding DOWN for 10 frames is what reaches the sprite from the start position at x 100.
        g.hold(Game.DOWN, 10);
        assertEquals(1, party.getLevel(1));
        assertNotNull("获得：金创药", g.scene().popup);
        assertEquals("获得：金创药", ((String[]) Game.get(com.obvilio.util.TextDialog.class, g.scene().popup, "pageTexts"))[0]);
        assertNull("the item sprite is gone", g.scene().getSpriteById(3));
        g.closeMessages();
        assertEquals(1, party.getSlotCount());
    }
}
