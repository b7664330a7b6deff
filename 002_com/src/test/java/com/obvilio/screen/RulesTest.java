/*
 * Checks the rules that play rests on, one at a time: SaveStore's byte layout, collision and
 * patrol bounds in the live scene, and how the text box pages and types. The tests have no fixed
 * order, so any test that pauses hands play back in state 5, which the patrol test needs to see
 * the patrol move.
 */
package com.obvilio.screen;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.util.Painter;
import com.obvilio.util.SaveStore;

/** The rules the jobs rest on: the save layout, collision and patrols, the text box paging. */
public class RulesTest {
    static GameMode scene;

    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        Game.toMenu();
        Game.press(Game.FIRE);
        assertTrue(Game.introToPlay());
        scene = Game.gc.currentScene;
    }

    @Test
    public void saveRowsSlotAndMarkerKeepTheirOwnPlaces() {
        // A separate store name leaves the game's save alone. Bytes 0 to 5, the slot at 6 to 15
        // and the region at 40 to 75 all stay clear of marker byte 81.
        SaveStore s = SaveStore.open("RULES", 6);
        for (int i = 0; i < 6; i++)
            s.writeInt(i, 1, 100 + i);
        // -1 stores 0xFF: readInt returns -1 and readValue returns 255.
        s.writeInt(4, 1, -1);
        for (int i = 0; i < 36; i++)
            s.writeAt(i, 1, i + 1);
        s.writeSlot(new byte[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7});
        assertEquals(0, s.readValue(81, 1));
        s.flush();
        assertEquals(2, s.readValue(81, 1));
        assertEquals(101, s.readInt(1, 1));
        assertEquals(-1, s.readInt(4, 1));
        assertEquals(255, s.readValue(4, 1));
        assertEquals(105, s.readInt(5, 1));
        for (int i = 0; i < 36; i++)
            assertEquals(i + 1, s.readAt(i, 1));
        byte[] slot = new byte[10];
        s.readSlot(slot);
        assertEquals(7, slot[9]);
        // a new game empties the store, the marker included
        s.reset();
        assertEquals(0, s.readValue(81, 1));
        assertEquals(0, s.readAt(35, 1));
    }

    @Test
    public void wallsAndCharactersBlockPatrolsAndExitsDoNot() throws Exception {
        Game.press(Game.LSK);
        assertEquals(3, Game.state());
        MapData p = scene.getPlayer();
        int x = p.posX, y = p.posY;
        try {
            // The probes run paused, and finally restores the player. At x 20 the player is in the
            // left wall; x 40 is free. At x 160, y 205 overlaps the inspector and y 215 does not.
            p.posX = 20 << 10;
            assertTrue("left wall", scene.blocks(p));
            p.posX = 40 << 10;
            assertFalse(scene.blocks(p));
            p.posX = 160 << 10;
            p.posY = 205 << 10;
            assertTrue("the inspector at 160,200", scene.blocks(p));
            p.posY = 215 << 10;
            assertFalse(scene.blocks(p));
            MapData npc = null, exit = null;
            for (int i = 0; i < ((java.util.Vector) Game.get(scene, "objects")).size(); i++) {
                MapData o = (MapData) ((java.util.Vector) Game.get(scene, "objects")).elementAt(i);
                if (o instanceof HeroSprite)
                    npc = o;
                else if (o.data[0] == 3)
                    exit = o;
            }
            // the reach (hit box) of a character is wider than its body
            assertTrue(npc.collides(p, 0));
            // Mode 0 tests reach and mode 1 tests the body. At 160,215 the player is within the
            // character's reach but clear of its body.
            assertFalse(npc.collides(p, 1));
            p.posX = exit.posX;
            p.posY = exit.posY;
            assertFalse("an exit does not block", scene.blocks(p));
            assertTrue(exit.collides(p, 1));
        } finally {
            p.posX = x;
            p.posY = y;
        }
        Game.press(Game.RSK);
        assertEquals(5, Game.state());
    }

    @Test
    public void patrolTurnsAtItsBounds() throws Exception {
        MapData patrol = null;
        for (int i = 0; i < ((java.util.Vector) Game.get(scene, "objects")).size(); i++)
            if (((java.util.Vector) Game.get(scene, "objects")).elementAt(i) instanceof PatrolEnemy)
                patrol = (MapData) ((java.util.Vector) Game.get(scene, "objects")).elementAt(i);
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        // Eighty samples, 50 ms apart, watch the patrol for about 4 s. A spread over 50 px shows
        // that it moves; the limits show that it turns.
        for (int t = 0; t < 80; t++) {
            min = Math.min(min, patrol.posX >> 10);
            max = Math.max(max, patrol.posX >> 10);
            Thread.sleep(50);
        }
        // bounds 4 and 15 (x 8 px) on a box 8 px either side: 32 - 8 .. 120 - 8, plus a step
        assertTrue(min + ".." + max, min >= 22 && max <= 114 && max - min > 50);
    }

    @Test
    public void textBoxTypesThenWaitsForFireAndPagesByLine() throws Exception {
        Image img = Image.createImage(240, 320);
        Font f = Font.getFont(0, 0, 8);
        assertFalse(Painter.drawPagedText(img.getGraphics(), "a\r\nb\r\nc", 0, 2, 0, 0, 10, 0));
        assertTrue(Painter.drawPagedText(img.getGraphics(), "a\r\nb\r\nc", 2, 2, 0, 0, 10, 0));
        assertEquals(3, GameMode.wrapText("0123456789", f, f.stringWidth("0123")).length);

        // on the help page from the pause menu, which reads only the soft keys
        Game.press(Game.LSK);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(29, Game.state());
        GameMode m = Game.gc.currentScene;
        m.setTextBox(0, 220, 30, 240, 100, f, 1, 2);
        m.setTextMode(14, 1, 0);
        assertEquals(2, m.lineCount);
        m.nextLine();
        assertSame("no speaker", "-1", m.lineText);
        int n = ((String) Game.get(m, "body")).length();
        // The test expects the line typed out after (n + 1) / 2 calls; 9 characters take 5. One
        // more call still returns false until keyState is set to 16, which is treated as fire.
        for (int i = 0; i < (n + 1) / 2; i++)
            assertFalse(m.advance(img.getGraphics(), false));
        assertFalse("typed out, waits for fire", m.advance(img.getGraphics(), false));
        java.lang.reflect.Field k = m.input.getClass().getDeclaredField("keyState");
        k.setAccessible(true);
        k.setInt(m.input, 16);
        assertTrue(m.advance(img.getGraphics(), false));
        m.setTextMode(14, 3, 0);
        m.nextLine();
        assertEquals("Inspector", m.lineText);
        m.finishText();
        // The first RSK leaves help for the pause menu; the second resumes play.
        Game.press(Game.RSK);
        Game.press(Game.RSK);
        assertEquals(5, Game.state());
    }
}
