package com.obvilio.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashSoundPromptAndLoadingReachTheTitle() throws Exception {
        Game.boot();
        assertNotNull("the MIDlet shows its canvas", Game.canvas);
        assertTrue("splash ends in the sound prompt", Game.waitState(18, 10000));
        Game.press(Game.RSK);
        assertTrue("loading ends on the title", Game.waitState(19, 10000));
        assertNotNull(GameStage.hudImages);
        assertNotNull(GameStage.weaponImages);
    }
}
