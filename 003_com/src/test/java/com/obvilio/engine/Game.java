package com.obvilio.engine;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import com.obvilio.actor.GameScreen;
import com.obvilio.actor.Player2;
import com.obvilio.util.RecordBuffer;

/** Boots the real GameMIDlet in MicroEmulator's headless device and drives its canvas by keys. */
final class Game {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LSK = -21, RSK = -22;

    final GameEngine engine;
    final GameScreen screen;

    private Game(GameEngine engine) {
        this.engine = engine;
        this.screen = (GameScreen) get(GameEngine.class, engine, "game");
    }

    static Game boot() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device",
            "device/003_com/device.xml", "com.obvilio.engine.GameMIDlet"});
        MIDlet m = null;
        for (int i = 0; i < 100 && (m == null || !(Display.getDisplay(m).getCurrent() instanceof GameEngine)); i++) {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
        }
        return new Game((GameEngine) Display.getDisplay(m).getCurrent());
    }

    /** From boot through logo, loading and sound settings to the title. */
    static Game toTitle() throws Exception {
        Game g = boot();
        g.waitFor("sound settings", () -> g.screen.state == 14);
        g.press(LSK);
        g.waitFor("title", () -> g.screen.state == 26);
        return g;
    }

    static Game toMenu() throws Exception {
        Game g = toTitle();
        g.press(FIRE);
        g.waitFor("main menu", () -> g.screen.state == 2);
        return g;
    }

    /** From the main menu: new game (clearing any save), intro, character map, level select. */
    static Game toLevelSelect() throws Exception {
        Game g = toMenu();
        g.press(FIRE);
        if (g.screen.state == 15) {
            g.press(LSK);
        }
        g.waitFor("intro text", () -> g.screen.state == 17);
        g.press(LSK);
        g.waitFor("character map", () -> g.screen.state == 35);
        g.press(LSK);
        g.waitFor("level select", () -> g.screen.state == 16);
        return g;
    }

    /** From level select: loads the level and passes the start prompt and countdown. */
    void startRace() throws Exception {
        press(FIRE);
        waitFor("start prompt", () -> screen.state == 24);
        press(FIRE);
        waitFor("race", () -> screen.state == 5);
    }

    /** Moves the main menu cursor to item and confirms it. */
    void menu(int item) throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            press(UP);
        }
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Puts the player just before the finish line of the first level and waits for the result. */
    void finishRace() throws Exception {
        player().posX = (screen.getStage().getCamera().getWidth() - 100) << 10;
        waitFor("result", () -> screen.state == 13);
    }

    RecordBuffer save() {
        return (RecordBuffer) get(GameScreen.class, screen, "saveData");
    }

    Object field(String name) {
        return get(GameScreen.class, screen, name);
    }

    /** The strings one frame of the current screen draws. */
    String text() {
        final StringBuffer b = new StringBuffer();
        screen.render(new javax.microedition.lcdui.Graphics() {
            public void drawString(String str, int x, int y, int anchor) {
                b.append(str).append('|');
            }

            public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
            }

            public void drawRegion(javax.microedition.lcdui.Image src, int xs, int ys, int w, int h, int t,
                    int x, int y, int anchor) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void setColor(int rgb) {
            }
        });
        return b.toString();
    }

    Player2 player() {
        return (Player2) screen.getStage().getPlayer();
    }

    /**
     * Presses between two paints (a screen reads the key and then clears it), holds it 250 ms and
     * at least until two more frames began (a frame may stall on a slow machine), then lets go.
     */
    void press(int key) throws InterruptedException {
        for (int i = 0; i < 500 && (Boolean) get(GameEngine.class, engine, "painting"); i++) {
            Thread.sleep(1);
        }
        int frame = (Integer) field("tickCount");
        engine.keyPressed(key);
        Thread.sleep(250);
        for (int i = 0; i < 250 && (Integer) field("tickCount") < frame + 2; i++) {
            Thread.sleep(20);
        }
        engine.keyReleased(key);
        Thread.sleep(100);
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Cond c) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (c.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (state " + screen.state + ")");
    }

    static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
