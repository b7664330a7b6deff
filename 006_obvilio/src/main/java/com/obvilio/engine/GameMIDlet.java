/*
 * Shows one GameScreen and repaints it from a single thread at most every 100 ms. startApp creates
 * both only once, so a resume reuses them, and destroyApp ends the loop.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the canvas and the thread that repaints it; one paint is one game frame.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    public static int hideCount;
    public static int pauseCount;
    private GameScreen view;
    private volatile Thread thread;

    protected void startApp() {
        if (this.view == null) {
            this.view = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.view);
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    protected void pauseApp() {
        this.view.hideNotify();
    }

    protected void destroyApp(final boolean b) {
        // run loops only while this field is its own thread, so clearing it stops it at the next
        // check.
        this.thread = null;
    }

    public void run() {
        try {
            long last = System.currentTimeMillis();
            while (this.thread == Thread.currentThread()) {
                final long n;
                // Keeps repaints at least 100 ms apart.
                if ((n = System.currentTimeMillis() - last) < 100L) {
                    Thread.sleep(100L - n);
                }
                last = System.currentTimeMillis();
                this.view.repaint();
                // Blocks until the paint finishes, so each pass is one frame.
                this.view.serviceRepaints();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
