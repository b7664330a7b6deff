package com.obvilio.game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import com.obvilio.engine.GameScreen;

/** Boots the part's MIDlet in MicroEmulator's headless device and drives its canvas by key codes. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    static GameScreen canvas;

    static void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device", "006_obvilio/device.xml",
                "com.obvilio.engine.GameMIDlet"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Object screen = m == null ? null : Display.getDisplay(m).getCurrent();
            if (screen instanceof GameScreen) {
                canvas = (GameScreen) screen;
            }
        }
    }

    static int state() {
        return GameScreen2.state;
    }

    /** Presses and, a frame later, releases a key. */
    static void press(int key) throws Exception {
        hold(key, 150);
    }

    /**
     * Presses between two paints (a screen reads the key and then clears it), holds it for ms and
     * at least until two more frames began (a frame may stall on a slow machine).
     */
    static void hold(int key, int ms) throws Exception {
        for (int i = 0; i < 500 && (Boolean) get(canvas, "painting"); i++) {
            Thread.sleep(1);
        }
        int frame = canvas.frameCount;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        untilFrame(frame + 2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    /** Waits, 4 s at most, until the canvas has begun the given frame. */
    static void untilFrame(int frame) throws Exception {
        for (int i = 0; i < 200 && canvas.frameCount < frame; i++) {
            Thread.sleep(20);
        }
    }

    static boolean waitState(int s, int ms) throws Exception {
        for (int t = 0; t < ms && state() != s; t += 20) {
            Thread.sleep(20);
        }
        return state() == s;
    }

    static Object get(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static void set(Object o, String name, Object v) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o instanceof Class ? null : o, v);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** From the splash with sound off through loading to the title screen. */
    static void toTitle() throws Exception {
        boot();
        if (state() == 0 || state() == 18) {
            waitState(18, 10000);
            press(RSK);
        }
        waitState(19, 10000);
    }

    /** The title left: the main menu with its panel in place. */
    static void toMenu() throws Exception {
        toTitle();
        if (state() == 19) {
            Thread.sleep(2300);
            press(FIRE);
        }
        waitState(2, 3000);
        Thread.sleep(600);
    }
}
