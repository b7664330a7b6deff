package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the game screen and a paint thread that repaints it about every 80 ms; each paint is one
 * tick of the game. The loop runs until shutdown is called.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private GameScreen canvas;
    private Display display;
    private volatile boolean quit = false;

    public GameMIDlet() {
        super();
        canvas = new GameScreen(this);
        display = Display.getDisplay(this);
        Thread t = new Thread(this);
        t.start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void startApp() {
        display.setCurrent(canvas);
    }

    protected void destroyApp(boolean arg0) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    public void run() {
        try {
            while (!quit) {
                long time = System.currentTimeMillis();
                canvas.repaint();
                canvas.serviceRepaints();
                long elapsed = System.currentTimeMillis() - time;
                if (elapsed < 80) Thread.sleep(80 - elapsed);
            }
            destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop sees the flag on its next pass and then calls destroyApp(true).
     */
    public final void shutdown() {
        quit = true;
    }
}
