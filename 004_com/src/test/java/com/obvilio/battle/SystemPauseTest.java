package com.obvilio.battle;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** An interruption pauses the game ("游戏暂停"); the right soft key resumes it. */
public class SystemPauseTest {
    @Test
    public void pauseAndResume() throws Exception {
        Game g = Game.newGame();
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        g.frames(2);
        assertEquals("游戏暂停", 6, g.canvas.state);
        g.hold(Game.RIGHT, 3);
        assertEquals("nothing moves while paused", 100, g.px());
        g.press(Game.SOFT_R);
        assertEquals("resumed", 1, g.canvas.state);
        g.hold(Game.UP, 3);
        assertTrue(g.py() < 100);
    }
}
