package com.obvilio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundSettingsTest {
    /** Left/right step the volume by 20 between 0 (off) and 100; confirm keeps it and goes on to the title. */
    @Test
    public void volumeStepsAndOff() throws Exception {
        Race race = Race.boot();
        race.waitState(Race.SOUND, 20000);
        Object flow = race.flow();
        assertEquals(60, Handset.getStatic(flow, "com.obvilio.menu.GameFlow", "volume"));
        race.press(Handset.RIGHT);
        race.press(Handset.RIGHT);
        race.press(Handset.RIGHT);
        assertEquals(100, Handset.getStatic(flow, "com.obvilio.menu.GameFlow", "volume"));
        for (int i = 0; i < 6; i++) {
            race.press(Handset.LEFT);
        }
        assertEquals(0, Handset.getStatic(flow, "com.obvilio.menu.GameFlow", "volume"));
        // the left soft key does not leave the screen on the boot path
        race.press(Handset.SOFT_LEFT);
        assertEquals(Race.SOUND, race.state());
        race.press(Handset.SOFT_RIGHT);
        race.waitState(Race.TITLE, 3000);
        assertEquals(0, Handset.getStatic(flow, "com.obvilio.menu.GameFlow", "volume"));
    }
}
