/*
 * Runs the game by showing a GameView and driving it from a thread of its own. That thread asks
 * for a repaint whenever the view reports idle and paces each frame to at least 90 ms. requestExit
 * ends the loop, after which the same thread destroys the MIDlet.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private GameView canvas;
    private Display display;
    private volatile boolean quit = false;

    public GameMIDlet() {
        super();
        canvas = new GameView(this);
        display = Display.getDisplay(this);
        // The frame thread starts in the constructor, before startApp makes the canvas current.
        Thread t = new Thread(this);
        t.start();
    }

    
    /* (非 Javadoc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected void startApp() {
        display.setCurrent(canvas);
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected void destroyApp(boolean arg0) {
        display.setCurrent(null);
        notifyDestroyed();
    }
    
    
    public void run() {
        try {
            long lastTime = System.currentTimeMillis();
            while(!quit) {
                if ((canvas != null) && canvas.isIdle()) {
                    long time = System.currentTimeMillis();
                    canvas.repaint();
                    // 等待当前帧
                    long elapsed = System.currentTimeMillis() - time;
                    // Pads each frame to 90 ms: if the repaint call took 30 ms, the thread sleeps
                    // for 60.
                    if(elapsed < 90) Thread.sleep(90 - elapsed);
                    // The measured time includes the sleep, so it is normally at least 90 ms;
                    // other code reads it through getLastFrameTime.
                    lastFrameTime = System.currentTimeMillis() - time;
                }
            }
            destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only sets the flag; the run loop sees it on its next pass and calls destroyApp itself.
     */
    public final void requestExit() {
        quit = true;
    }
    
    public static long getLastFrameTime() {
        return lastFrameTime;
    }
    
    private static long lastFrameTime = 0;
}
