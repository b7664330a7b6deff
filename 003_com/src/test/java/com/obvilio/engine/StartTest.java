package com.obvilio.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** Logo, loading bar, sound settings, then the title and the main menu. */
    @Test
    public void bootsToTitleAndMenu() throws Exception {
        Game g = Game.toMenu();
        assertEquals(2, g.screen.state);
    }
}
