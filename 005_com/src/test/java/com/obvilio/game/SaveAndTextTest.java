package com.obvilio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.engine.GameUtil;

/**
 * The save record of TANK_RMS as the new-game, level-complete and load jobs write and read it, and
 * the texts of the story dialogs, trigger messages and help pages; none of it passes the gate.
 */
public class SaveAndTextTest {
    @BeforeClass
    public static void device() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device",
            "device/device.xml", "com.obvilio.engine.GameMIDlet"});
    }

    private static byte[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TANK_RMS", false);
        try {
            return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void heroChoiceLevelCompleteAndLoadGoThroughTheRecord() throws Exception {
        GameUtil.initSaveData(12);
        GameUtil.resetRecord();
        // Reset keeps byte 1 at 80 and gives 3 lives; a zero int at 6 means "no save".
        assertArrayEquals(new byte[] {0, 80, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0}, stored());
        // Hero choice 1 starts as id 23: upgrades of lookupType(23), 3 lives, score 0, saved.
        Hero.startLevel(23);
        assertArrayEquals(new byte[] {0, 80, 0, 1, 1, 3, 0, 0, 0, 0, 0, 23}, stored());
        // Level complete: maxLevel in byte 0, the score as a little-endian int at 6.
        Hero.score = 1500;
        GameUtil.setSaveByte(0, 5);
        Hero.saveProgress();
        GameUtil.saveRecord();
        assertArrayEquals(new byte[] {5, 80, 0, 1, 1, 3, (byte) 0xDC, 5, 0, 0, 0, 23}, stored());
        // Load game reads the record back over whatever the session holds.
        Hero.score = 0;
        Hero.lives = 0;
        GameUtil.setSaveByte(6, 0);
        GameUtil.loadRecord();
        Hero.loadProgress();
        assertEquals(1500, Hero.score);
        assertEquals(3, Hero.lives);
        assertEquals(23, Hero.level);
        assertEquals(5, GameUtil.getSaveByte(0));
        assertTrue(GameUtil.getSaveByte(6) > 0);
    }

    @Test
    public void dialogsHelpAndTriggerMessagesParse() {
        String[] speakers = {"\u5e03\u9c81\u65af", "\u5df4\u5c14", "\u8389\u5a1c"};
        // Dialog 0 is the intro; level l opens dialog l + 1 for hero 0 and l + 24 for hero 1.
        for (int id = 0; id <= 46; id++) {
            String text = GameUtil.loadText("/res/dialoge.bin", id);
            for (int line = 0; GameUtil.getLine(text, line) != null; line++) {
                String tag = GameUtil.getLine(text, line);
                assertTrue(tag, java.util.Arrays.asList(speakers).contains(GameUtil.getBeforePercent(tag)));
                int side = GameUtil.getDigitAfterPercent(tag);
                assertTrue(side == 0 || side == 1);
                assertTrue(GameUtil.getAfterSecondPercent(tag).length() > 0);
            }
        }
        assertNull(GameUtil.getLine(GameUtil.loadText("/res/dialoge.bin", 1), 1));
        // A trigger message (type 7) shows line 0 as its title and line 1 as its body.
        String message = GameUtil.loadText("/res/dialoge.bin", 47);
        assertNotNull(GameUtil.getLine(message, 0));
        assertNotNull(GameUtil.getLine(message, 1));
        // Help and about: total lines, lines per page, x, y, spacing, then the text.
        for (int page = 0; page <= 1; page++) {
            int[] layout = new int[5];
            String text = GameUtil.loadHeaderedString("/res/string.bin", page, layout);
            assertNotNull(text);
            assertTrue(layout[1] > 0);
            assertNotNull(GameUtil.getLine(text, layout[0] - 1));
            assertNull(GameUtil.getLine(text, layout[0]));
        }
    }
}
