package com.obvilio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvilio.actor.GameScreen;

/** The main menu's items, each started from the menu and returning to it (exit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Game g;

    @BeforeClass
    public static void boot() throws Exception {
        g = Game.toMenu();
    }

    static int volume() {
        // soundVolume is static, so the field is read with a null object.
        return (Integer) Game.get(GameScreen.class, null, "soundVolume");
    }

    @Test
    public void a_soundSettingsStepBy20() throws Exception {
        g.menu(2);
        g.waitFor("sound settings", () -> g.screen.state == 14);
        int before = volume();
        // One RIGHT adds 20, and two LEFT presses then land 20 below the start, e.g. 60 to 80 to
        // 40.
        g.press(Game.RIGHT);
        assertEquals(before + 20, volume());
        g.press(Game.LEFT);
        g.press(Game.LEFT);
        assertEquals(before - 20, volume());
        g.press(Game.LSK);
        g.waitFor("menu", () -> g.screen.state == 2);
    }

    @Test
    public void b_helpPagesAndGoesBack() throws Exception {
        g.menu(3);
        g.waitFor("help", () -> g.screen.state == 10);
        g.press(Game.LSK);
        // Each LSK moves the help offset by 10; the second press goes past the last page back to
        // 0.
        assertEquals(10, g.field("messageOffset"));
        g.press(Game.LSK);
        assertEquals("the last page wraps to the first", 0, g.field("messageOffset"));
        g.press(Game.RSK);
        g.waitFor("menu", () -> g.screen.state == 2);
    }

    @Test
    public void c_about() throws Exception {
        g.menu(4);
        g.waitFor("about", () -> g.screen.state == 11);
        assertTrue(g.field("message") != null);
        g.press(Game.RSK);
        g.waitFor("menu", () -> g.screen.state == 2);
    }

    @Test
    public void d_continueWithoutSave() throws Exception {
        g.menu(1);
        g.waitFor("no save", () -> g.screen.state == 30);
        g.press(Game.FIRE);
        g.waitFor("menu", () -> g.screen.state == 2);
    }

    @Test
    public void e_exitSavesAndEndsTheMidlet() throws Exception {
        g.menu(5);
        g.waitFor("midlet gone", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        // engine.input is the MIDlet, and quit is the flag its paint loop checks before
        // destroyApp.
        assertEquals(true, Game.get(GameMIDlet.class, g.engine.input, "quit"));
    }
}
