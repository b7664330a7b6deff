package com.obvilio.engine;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.obvilio.util.ByteReader;

/** Finishing a level: the seconds left become points, the save holds them, the next level runs. */
public class FinishTest {
    @Test
    public void finishSavesAndOpensTheNextLevel() throws Exception {
        Game g = Game.toLevelSelect();
        g.startRace();
        g.finishRace();
        int seconds = g.screen.timeLeft;
        assertEquals("points are the seconds left", seconds, g.field("score"));
        g.press(Game.FIRE);
        g.waitFor("character map", () -> g.screen.state == 35);
        assertEquals(1, g.field("levelIndex"));
        RecordStore rs = RecordStore.openRecordStore("SUPERRUN_V1.0", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(32, saved.length);
        assertEquals(seconds, ByteReader.readSigned(saved, 10, 4));

        g.press(Game.LSK);
        g.waitFor("level select", () -> g.screen.state == 16);
        g.startRace();
        assertEquals("the second level has its own map", 960, g.screen.getStage().getCamera().getWidth());
    }
}
