/*
 * Shows one canvas and drives it from a thread started in the constructor, so repainting begins
 * before startApp makes the canvas current. The loop asks for a repaint about every 100 ms and
 * cycles a shared frame counter through 0 to 4. Pausing forwards hideNotify to the canvas.
 */
package com.obvilio.engine;

import com.obvilio.battle.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
  implements Runnable
{
  private Display display;
  private GameCanvas canvas;
  private static int frame;

  public GameMIDlet()
  {
    this.canvas = GameCanvas.create(this);
    this.display = Display.getDisplay(this);
    new Thread(this).start();
  }

  protected void pauseApp() {
    this.canvas.hideNotify();
  }

  protected void startApp() {
    this.display.setCurrent(this.canvas);
  }

  public void destroyApp(boolean unconditional)
  {
    this.display.setCurrent(null);
    super.notifyDestroyed();
  }

  public void run() {
    try {
      long rtMilis = System.currentTimeMillis();
      long sleepSpan = 100L;
      frame = 0;

      System.currentTimeMillis();
      while (true) {
        long milis = System.currentTimeMillis() - rtMilis;
        // Elapsed time is measured from the end of the last repaint call. For example, 40 ms gone
        // leaves 60, so the thread sleeps 48 ms.
        if (milis < 100L) {
          // sleep for four fifths of the time left in the frame
          Thread.sleep((sleepSpan - milis) * 4L / 5L);
        }
        this.canvas.repaint();
        rtMilis = System.currentTimeMillis();
        if (++frame == 5)
          frame = 0;
      }
    }
    catch (Exception ex) {
      // Any exception, including an interrupt during sleep, ends the loop for good, so repainting
      // stops.
      ex.printStackTrace();
    }
  }
}
