package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameMIDlet;

/**
 * The part's start, from GameMIDlet in MicroEmulator's headless 240x320 device: without the
 * original /_bb the protection gate ends the MIDlet at its splash, and nothing behind the gate
 * starts.
 */
public class StartTest {
    @Test
    public void startEndsAtTheProtectionGate() throws Exception {
        // MicroEmulator logs as an error any exception that escapes the MIDlet's start.
        final Vector errors = new Vector();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (event.getLevel() == LoggingEvent.ERROR)
                    errors.addElement(event.getMessage());
            }
        });
        // Without --quit, MicroEmulator answers notifyDestroyed by starting its launcher instead
        // of System.exit, so this JVM lives on.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device",
            "device/device.xml", "com.obvilio.engine.GameMIDlet"});
        // The splash budget is 32 frames of 64 ms; wait past it.
        Thread.sleep(2600);
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        assertFalse("the game MIDlet ended itself", current instanceof GameMIDlet);
        assertFalse(current != null && Display.getDisplay(current).getCurrent() instanceof GameCanvas);
        // The splash never counted down to its start: the clock of the game stays at 0 and the
        // MIDlet hooks behind it never ran.
        assertEquals(0L, GameScreen.timeMillis());
        assertEquals("no exception escaped: " + errors, 0, errors.size());
        // The tuning table of the static init was read (param.bin line 7 is the plane fire delay).
        assertEquals(1500, GameScreen.PARAM_7);
    }
}
