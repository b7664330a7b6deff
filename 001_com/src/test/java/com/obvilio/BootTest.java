package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BootTest {
    /** Logo, boot loader and sound settings come up from the real MIDlet on the part's device. */
    @Test
    public void bootReachesSoundSettings() throws Exception {
        Race race = Race.boot();
        assertEquals(128, race.handset.canvas().getWidth());
        assertEquals(149, race.handset.canvas().getHeight());
        race.waitState(Race.SOUND, 20000);
        // the volume bar's frame is drawn in its colour at (32, 64)
        Image screen = race.handset.screen();
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, 33, 65, 1, 1);
        assertEquals(16725401, px[0] & 0xffffff);
        assertTrue(race.handset.midlet.getClass().getName().endsWith("GameMIDlet"));
    }
}
