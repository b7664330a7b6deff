/*
 * Finishes the first level and checks the points, the rating text and the 32-byte record saved as
 * record 1. It continues from the menu to see the points restored, then enters the third level and
 * watches the player climb.
 */
package com.obvilio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.obvilio.actor.Player2;
import com.obvilio.util.ByteReader;
import com.obvilio.util.RecordBuffer;

/** Finishing a level: the seconds left become points, the save holds them, later levels run. */
public class FinishTest {
    @Test
    public void finishSavesAndOpensTheNextLevel() throws Exception {
        Game g = Game.toLevelSelect();
        g.startRace();
        g.finishRace();
        int seconds = g.screen.timeLeft;
        assertEquals("points are the seconds left", seconds, g.field("score"));
        // the rating follows the seconds left: 20 and more, 10 and more, less
        g.screen.timeLeft = 20;
        assertTrue(g.text().contains("\u592A\u5FEB\u4E86"));
        g.screen.timeLeft = 10;
        assertTrue(g.text().contains("\u60A8\u8FD8\u53EF\u4EE5\u66F4\u5FEB"));
        g.screen.timeLeft = 9;
        assertTrue(g.text().contains("\u597D\u9669"));
        // Restores the real seconds after the rating probes.
        g.screen.timeLeft = seconds;
        g.press(Game.FIRE);
        g.waitFor("character map", () -> g.screen.state == 35);
        assertEquals(1, g.field("levelIndex"));
        assertTrue(seconds >= 40);
        // Opened with create set to false, so the call throws if the game never created the store.
        RecordStore rs = RecordStore.openRecordStore("SUPERRUN_V1.0", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(32, saved.length);
        // Points sit at offset 10 as a little-endian 4-byte int.
        assertEquals(seconds, ByteReader.readSigned(saved, 10, 4));
        assertEquals("the game's loader reads it back", seconds, RecordBuffer.open("SUPERRUN_V1.0", 32).readInt(10, 4));

        g.press(Game.RSK);
        g.waitFor("menu", () -> g.screen.state == 2);
        g.menu(1);
        g.waitFor("continue opens the character map", () -> g.screen.state == 35);
        assertEquals(seconds, g.field("score"));

        g.press(Game.LSK);
        g.waitFor("level select", () -> g.screen.state == 16);
        // One RIGHT from index 1 selects index 2, the third level.
        g.press(Game.RIGHT);
        assertEquals(2, g.field("levelIndex"));
        g.startRace();
        assertEquals("the third level has its own map", 960, g.screen.getStage().getCamera().getWidth());
        // 600 << 10 is x 600 pixels in the 10-bit fixed point the positions use.
        g.waitFor("door event", () -> g.player().posX >= 600 << 10);
        g.waitFor("climbing the wall", () -> (Integer) Game.get(Player2.class, g.player(), "state") == 23);
        int y = g.player().posY;
        // Screen y grows downward, so a smaller posY after 300 ms means the player climbs up.
        Thread.sleep(300);
        assertTrue(g.player().posY < y);
    }
}
