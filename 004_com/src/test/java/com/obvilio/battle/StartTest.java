package com.obvilio.battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet boots through the splash and the sound question to the main menu. */
public class StartTest {
    @Test
    public void bootsToMainMenu() throws Exception {
        Game g = Game.toMenu();
        assertEquals(0, g.canvas.state);
        assertEquals(2, g.title().state);
        assertEquals(208, g.canvas.getWidth());
        assertEquals(208, g.canvas.getHeight());
    }
}
