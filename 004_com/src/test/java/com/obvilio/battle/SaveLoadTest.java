/*
 * Saves from the pause menu, reads the record back from the RMS store and checks its fields, then
 * returns to the main menu and continues from it. Story stage 0 is overwritten in memory before
 * continuing, so the load must restore it. Finally a new game over the save asks to clear it,
 * deletes the record and starts fresh at x 100.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.obvilio.resource.GameUtil;

/**
 * Save from the pause menu ("保存成功", one 88-byte record), back to the main menu, continue from the
 * save, then a new game over it asks to clear the record and deletes it.
 */
public class SaveLoadTest {
    @Test
    public void saveContinueNewGameClears() throws Exception {
        Game g = Game.newGame();
        // Walking up first makes the saved x and y differ from the new-game start.
        g.hold(Game.UP, 4);
        int x = g.px(), y = g.py();
        g.press(Game.SOFT_L);
        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        assertEquals("保存成功", 7, SceneManager.state);
        assertEquals("保存成功", Game.get(com.obvilio.util.TextDialog.class, g.scene().popup, "text"));

        RecordStore rs = RecordStore.openRecordStore("jianghuwai", false);
        byte[] rec = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        // The fields read below sit at fixed offsets in this layout: stage at 0, 8 skipped bytes,
        // the hero 0 flag at 12, 27 skipped bytes, scene at 40, x at 44, y at 48.
        assertEquals(88, rec.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        assertEquals("story stage", 1, in.readInt());
        in.skipBytes(8);
        assertTrue("hero 0 recruited", in.readBoolean());
        in.skipBytes(3 + 4 + 20);
        assertEquals("scene", 0, in.readInt());
        assertEquals(x, in.readInt());
        assertEquals(y, in.readInt());

        g.fireUntil("the notice closed", () -> SceneManager.state <= 1);
        g.press(Game.SOFT_L);
        // Five RIGHTs from the save entry reach return to main menu (confirm state 27).
        for (int i = 0; i < 5; i++) {
            g.press(Game.RIGHT);
        }
        g.press(Game.FIRE);
        assertEquals("是否返回主菜单", 27, g.title().state);
        g.press(Game.FIRE);
        assertEquals(2, g.title().state);

        // Overwritten in memory so the assertion below proves continue reloads the saved value of
        // 1.
        Party.getInstance().getStats()[0] = 9;
        g.menuItem(1);
        g.waitFor("the saved scene", () -> g.canvas.state == 1);
        assertEquals(x, g.px());
        assertEquals(y, g.py());
        assertEquals(1, Party.getInstance().getStats()[0]);

        // From the pause menu this reaches the main menu again; there two LEFTs and FIRE open the
        // clear-record question (state 5), and SOFT_L accepts it.
        g.press(Game.SOFT_L);
        for (int i = 0; i < 5; i++) {
            g.press(Game.RIGHT);
        }
        g.press(Game.FIRE);
        g.press(Game.FIRE);
        g.press(Game.LEFT);
        g.press(Game.LEFT);
        g.press(Game.FIRE);
        assertEquals("是否清除记录", 5, g.title().state);
        g.press(Game.SOFT_L);
        g.waitFor("a new first scene", () -> g.canvas.state == 1 && g.scene().popup != null);
        assertFalse("the record is deleted", GameUtil.hasSave());
        assertEquals(100, g.px());
        // A new game starts with stage 0 and the player back at x 100.
        assertEquals(0, Party.getInstance().getStats()[0]);
    }
}
