package com.obvilio.battle;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/** Boots the real GameMIDlet in MicroEmulator's headless device and drives its canvas by keys. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    final GameCanvas canvas;
    final MIDlet midlet;

    private Game(MIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Boots and waits for the sound question of the splash. */
    static Game boot() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device",
            "device/device.xml", "com.obvilio.engine.GameMIDlet"});
        MIDlet m = null;
        for (int i = 0; i < 100 && (m == null || !(Display.getDisplay(m).getCurrent() instanceof GameCanvas)); i++) {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
        }
        Game g = new Game(m, (GameCanvas) Display.getDisplay(m).getCurrent());
        return g;
    }

    /** From boot to the main menu: answers the sound question with "no". */
    static Game toMenu() throws Exception {
        Game g = boot();
        g.waitFor("splash sound question", () -> g.splashPhase() == 1);
        g.press(SOFT_R);
        g.waitFor("main menu", () -> g.title().state == 2);
        return g;
    }

    /** Main menu item n: moves right n times and selects. */
    void menuItem(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the main menu, new game without a save: the first scene with its opening talk closed. */
    static Game newGame() throws Exception {
        Game g = toMenu();
        g.press(FIRE);
        g.waitFor("first scene", () -> g.canvas.state == 1 && g.scene() != null && g.scene().popup != null);
        g.closeMessages();
        return g;
    }

    SceneManager scene() {
        return SceneManager.getInstance();
    }

    Player2 player() {
        return scene().getFocus();
    }

    int px() {
        return player().posX >> 10;
    }

    int py() {
        return player().posY >> 10;
    }

    /** Presses 5 until no message is open. */
    void closeMessages() throws Exception {
        for (int i = 0; i < 60 && scene().popup != null; i++) {
            press(FIRE);
        }
        frames(2);
    }

    /** Holds a key for n frames. */
    void hold(int key, int n) throws InterruptedException {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Attacks (5 on the first command) and closes battle texts until the battle screen is left. */
    void fight() throws Exception {
        for (int i = 0; i < 200 && canvas.state == 2; i++) {
            press(FIRE);
        }
    }

    /** Walks towards the roaming sprite until its touch starts a battle. */
    void chaseWanderer() throws Exception {
        hold(UP, 7);
        hold(RIGHT, 34);
        for (int i = 0; i < 80 && canvas.state != 2; i++) {
            Sprite w = scene().getSpriteById(4);
            if (w == null) {
                frames(1);
                continue;
            }
            int dx = (w.posX >> 10) - px();
            int dy = (w.posY >> 10) - py();
            if (Math.abs(dx) > Math.abs(dy)) {
                hold(dx > 0 ? RIGHT : LEFT, 1);
            } else {
                hold(dy > 0 ? DOWN : UP, 1);
            }
        }
    }

    /** Waits for the command menu of the battle and moves its cursor to entry n. */
    void command(int n) throws Exception {
        GameView view = GameView.getInstance();
        waitFor("the command menu", () -> view.state == 0 && Game.get(BattleScreen.class, null, "menu") != null);
        Object menu = Game.get(BattleScreen.class, null, "menu");
        for (int i = 0; i < 5 && (Integer) get(menu.getClass(), menu, "selected") != n; i++) {
            press(DOWN);
        }
        if ((Integer) get(menu.getClass(), menu, "selected") != n) {
            throw new AssertionError("command " + n + " not reachable");
        }
    }

    MenuScreen title() {
        return (MenuScreen) get(GameCanvas.class, null, "titleScreen");
    }

    int splashPhase() {
        Object s = get(MenuScreen.class, title(), "logoAnimation");
        return s == null ? -1 : (Integer) get(s.getClass(), s, "phase");
    }

    /**
     * Holds a key over two painted frames, then releases it for one. The press comes between two
     * paints, as a handset delivers it: a screen that reads the key and then clears it would
     * otherwise lose a press that lands in between.
     */
    void press(int key) throws InterruptedException {
        frames(1);
        for (int i = 0; i < 200 && (Boolean) get(GameCanvas.class, canvas, "painting"); i++) {
            Thread.sleep(1);
        }
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Waits until n more frames have been painted (the game runs about ten a second). */
    void frames(int n) throws InterruptedException {
        int end = frameCount() + n;
        for (int i = 0; i < 200 * n && frameCount() < end; i++) {
            Thread.sleep(10);
        }
    }

    private int frameCount() {
        return (Integer) get(GameCanvas.class, canvas, "frameCount");
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Cond c) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (c.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (canvas state " + canvas.state + ")");
    }

    /** Presses 5 until the condition holds. */
    void fireUntil(String what, Cond c) throws Exception {
        for (int i = 0; i < 80; i++) {
            if (c.ok()) {
                return;
            }
            press(FIRE);
        }
        throw new AssertionError("timed out pressing 5 for " + what + " (canvas state " + canvas.state + ")");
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
