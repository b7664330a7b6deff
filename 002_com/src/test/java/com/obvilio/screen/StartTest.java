package com.obvilio.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: splash with its sound prompt, loading, star intro and title, then the main menu. */
public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    @Test
    public void splashPromptLoadingIntroTitleMenu() throws Exception {
        assertNotNull("the MIDlet shows its GameScreen", Game.gc);
        assertEquals(0, Game.state());
        for (int i = 0; i < 100 && (Game.get(Game.gc.engine, "stageView") == null
                || ((Integer) Game.get(Game.get(Game.gc.engine, "stageView"), "state")).intValue() != 2); i++)
            Thread.sleep(50);
        Game.press(Game.LSK);
        assertTrue("sound on", GameCanvas.soundOn);
        assertTrue("loading hands on to the star intro", Game.waitState(25, 8000));
        assertNotNull(GameCanvas.stageList);
        assertNotNull(GameMode.layout);
        // the intro ends by itself, fades and shows the title
        assertTrue(Game.waitState(32, 15000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitState(2, 2000));
    }
}
