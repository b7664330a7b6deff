/*
 * Entry point of the MIDlet. The first start hands control to a GameScreen splash, and any later
 * start shows the GameCanvas. initialize creates the canvas, gets the Display, checks the platform
 * name and starts a thread that repaints the canvas about every 100 ms for as long as the MIDlet
 * runs. view and display stay null until initialize has run, and pauseApp, destroyApp and
 * showCanvas dereference them.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.obvilio.game.GameScreen;

public class GameMIDlet extends MIDlet implements Runnable {
    private GameCanvas view;
    private Display display;
    private static boolean isNokiaDevice;
    /**
     * Becomes nonzero after the first start; from then on, startApp only shows the canvas again.
     */
    public static int launchCount;
    
    static {
        GameMIDlet.isNokiaDevice = false;
        GameMIDlet.launchCount = 0;
    }
    
    protected void pauseApp() {
        this.view.hideNotify();
    }
    
    protected void startApp() {
        if (GameMIDlet.launchCount == 0) {
            // Without its original data the splash has destroyed the MIDlet in its constructor;
            // where a destroyed MIDlet has no Display any more, showing the splash then throws.
            try {
                new GameScreen(this, 0).startThread();
            } catch (Exception e) {}
            ++GameMIDlet.launchCount;
        }
        else {
            this.showCanvas();
        }
    }
    
    protected void destroyApp(final boolean b) {
        this.display.setCurrent(null);
        this.notifyDestroyed();
    }
    
    public void run() {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            while (true) {
                final long n;
                // Sleeps only for what remains of a 100 ms period. If 30 ms have passed since the
                // last repaint, it sleeps 70.
                if ((n = System.currentTimeMillis() - currentTimeMillis) < 100L) {
                    Thread.sleep(100L - n);
                }
                // These devices need the repaint to be flushed immediately.
                if (GameMIDlet.isNokiaDevice) {
                    this.view.repaint();
                    this.view.serviceRepaints();
                }
                else {
                    this.view.repaint();
                }
                currentTimeMillis = System.currentTimeMillis();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void initialize() {
        this.view = new GameCanvas(this);
        this.display = Display.getDisplay(this);
        final String property;
        if ((property = System.getProperty("microedition.platform")) != null) {
            // Only these two platform strings turn on the flushed repaint path. Any other value,
            // or no value, leaves it false.
            GameMIDlet.isNokiaDevice = (property.equals("NokiaN72") || property.equals("NokiaN70"));
        }
        new Thread(this).start();
    }
    
    public void showCanvas() {
        this.display.setCurrent(this.view);
    }
    
    public void reinitialize() {
        this.initialize();
    }
    
    public void resumeCanvas() {
        this.showCanvas();
    }
}
