package com.obvilio;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the part's MIDlet in MicroEmulator's headless device, as the start command does: the
 * part's classes come through MicroEmulator's MIDlet class loader (which serves the MIDlet's
 * resources to Class.getResourceAsStream) and the part's device file sets screen and key codes.
 * Keys go in through the display as the emulator sends them; game state is read by field name.
 */
public final class Handset {
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, FIRE = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

    public final MIDlet midlet;

    private Handset(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static Handset boot(String midletClass) throws Exception {
        File base = new File(System.getProperty("basedir", "."));
        Headless.main(new String[] {
                "--appclasspath", new File(base, "target/classes").getAbsolutePath(),
                "--classpath", new File(base, "src/main").toURI().toString(),
                "--device", "device/device.xml", midletClass });
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet not started: " + m);
        }
        Handset h = new Handset(m);
        waitFor("the MIDlet's screen", 5000, () -> h.canvas() != null);
        return h;
    }

    /** Reads the first record of a RecordStore of the running MIDlet, or null if there is none. */
    public static byte[] record(String store) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        try {
            javax.microedition.rms.RecordEnumeration e = rs.enumerateRecords(null, null, false);
            return e.hasNextElement() ? rs.getRecord(e.nextRecordId()) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Presses between two paints (a screen reads the key and then clears it), holds it for the
     * given time and at least until two more frames began (a frame may stall on a slow machine),
     * then lets go.
     */
    public void press(int keyCode, long holdMillis) throws Exception {
        Object canvas = get(midlet, "canvas");
        for (int i = 0; i < 500 && (Boolean) get(canvas, "painting"); i++) {
            Thread.sleep(1);
        }
        int frame = frames();
        display().keyPressed(keyCode);
        Thread.sleep(holdMillis);
        waitFor("two frames with the key down", 5000, () -> frames() >= frame + 2);
        display().keyReleased(keyCode);
        Thread.sleep(120);
    }

    private int frames() throws Exception {
        return getInt(get(get(midlet, "canvas"), "sceneManager"), "frameCounter");
    }

    public void press(int keyCode) throws Exception {
        press(keyCode, 250);
    }

    /** Renders one frame of the current screen into an image of the screen's size. */
    public Image screen() {
        Canvas c = canvas();
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        display().paint(img.getGraphics());
        return img;
    }

    public static Object get(Object target, String field) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    public static int getInt(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    public static Object getStatic(Object anyInstance, String className, String field) throws Exception {
        Class<?> c = Class.forName(className, true, anyInstance.getClass().getClassLoader());
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Waits until the condition holds, polling every 30 ms; fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, Check check) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }
}
