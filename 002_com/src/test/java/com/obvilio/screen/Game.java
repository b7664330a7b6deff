package com.obvilio.screen;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/** Boots the part's MIDlet in MicroEmulator's headless device and drives its canvas by key codes. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    static GameCanvas gc;

    static void boot() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device", "002_com/device.xml",
                "com.obvilio.engine.GameMIDlet"});
        for (int i = 0; i < 100 && gc == null; i++) {
            Thread.sleep(50);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Object screen = m == null ? null : Display.getDisplay(m).getCurrent();
            if (screen != null) {
                Field f = screen.getClass().getDeclaredField("screenManager");
                f.setAccessible(true);
                gc = (GameCanvas) f.get(screen);
            }
        }
        Field context = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        ((org.microemu.EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
                .addDisplayRepaintListener(image -> frames++);
    }

    /** Paints the emulator has shown. */
    static volatile int frames;

    /** Waits until two more frames began after the one counted in f (a frame may stall on a slow machine). */
    static void twoFramesAfter(int f) throws Exception {
        for (int i = 0; i < 250 && frames < f + 2; i++)
            Thread.sleep(20);
    }

    static int state() {
        return gc.screenState;
    }

    /**
     * Presses between two paints, as a handset delivers it (a screen reads the key and then clears
     * it), and after 250 ms and two more frames (a paint may stall while a sound fails to open)
     * releases it.
     */
    static void press(int key) throws Exception {
        for (int i = 0; i < 500 && ((Boolean) get(gc.engine, "painting")).booleanValue(); i++)
            Thread.sleep(1);
        hold(key, 250);
    }

    /** Holds a key for ms. */
    static void hold(int key, int ms) throws Exception {
        int f = frames;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        twoFramesAfter(f);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds a direction until the player's x (axis 0) or y (axis 1) has passed to, or 6 s. */
    static void walkTo(int key, int axis, int to) throws Exception {
        MapData p = gc.currentScene.getPlayer();
        int from = p.getAnchor(axis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        for (int t = 0; t < 6000 && (to - p.getAnchor(axis)) * (to - from) > 0; t += 10)
            Thread.sleep(10);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(200);
    }

    /** Fire on each line until the text box closes. */
    static void readText() throws Exception {
        for (int i = 0; i < 30 && GameMode.mode == 2; i++) {
            Thread.sleep(200);
            press(FIRE);
        }
    }

    /** From the stage load: fire through the intro dialogue, then wait for play. */
    static boolean introToPlay() throws Exception {
        waitState(31, 6000);
        for (int i = 0; i < 40 && ((Integer) get(gc, "subState")).intValue() < 3; i++) {
            Thread.sleep(150);
            press(FIRE);
        }
        return waitState(5, 8000);
    }

    static boolean waitState(int s, int ms) throws Exception {
        for (int t = 0; t < ms && state() != s; t += 20)
            Thread.sleep(20);
        return state() == s;
    }

    static Object get(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null)
                    throw e;
            }
        }
    }

    /** Splash with sound off, the intro skipped, the title left: the main menu, idle. */
    static void toMenu() throws Exception {
        for (int i = 0; i < 100 && (get(gc.engine, "stageView") == null
                || ((Integer) get(get(gc.engine, "stageView"), "state")).intValue() != 2); i++)
            Thread.sleep(50);
        press(RSK);
        waitState(25, 8000);
        press(FIRE);
        waitState(32, 3000);
        press(FIRE);
        waitState(2, 3000);
        menuIdle();
    }

    static void menuIdle() throws Exception {
        for (int i = 0; i < 100 && ((Integer) get(gc, "animStep")).intValue() != 3; i++)
            Thread.sleep(50);
    }
}
