/*
 * Creates the engine and starts the frame loop thread in the constructor. startApp shows the
 * canvas, and pauseApp hands over to the engine's hideNotify. The loop paints synchronously, pads
 * each frame to 90 ms and stores its length for elapsedTime. It runs until reset sets the quit
 * flag, after which the loop calls destroyApp itself.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the game engine and a paint thread that repaints it while the engine reports idle, until
 * reset is called.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private GameEngine canvas;
    private Display display;
    /**
     * Volatile so the loop thread sees a reset made on another thread.
     */
    private volatile boolean quit = false;

    public GameMIDlet() {
        super();
        canvas = new GameEngine(this);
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
            while(!quit) {
                if ((canvas != null) && canvas.isIdle()) {
                    long time = System.currentTimeMillis();
                    canvas.repaint();
                    // Blocks until paint has run, so the measured time includes the drawing.
                    canvas.serviceRepaints();
                    // Each frame takes at least 90 ms.
                    long elapsed = System.currentTimeMillis() - time;
                    // For example, a 30 ms frame sleeps 60 ms, and a 120 ms frame does not sleep.
                    if(elapsed < 90) Thread.sleep(90 - elapsed);
                    lastFrameTime = System.currentTimeMillis() - time;
                }
            }
            destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reset() {
        quit = true;
    }

    /**
     * Milliseconds the last frame took.
     */
    public static long elapsedTime() {
        return lastFrameTime;
    }

    private static long lastFrameTime = 0;
}
