/*
 * Shows a block of text wrapped to the screen width, with line-by-line scrolling and two command
 * labels, as a state machine stepped by each paint call. State 0 runs layoutText, which splits the
 * text by font width, fits and vertically centres the visible lines, and moves to state 1. States
 * 1, 3 and 4 draw the lines and labels, then act on the code from consumeCommand: 2 scrolls up and
 * 3 scrolls down, while 0 and 1 differ by state. reset reruns the layout.
 */
package com.obvilio.ui.menu;

import com.obvilio.engine.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextMenu {

    /**
     * 0 means layout is pending, 1 shows the confirm and back labels, 2 draws one centred string,
     * 3 shows only a continue label, and 4 shows continue and exit labels.
     */
    private int state = 0;
    private Vector lines;
    private int scrollIndex;
    private int visibleLines;
    private int baseY; // y value of first line
    /** left and right Margin */
    private int margin;
    private int lineHeight;

    public final void reset() {
        layoutText();
    }

    public final void paint(Graphics g) {
        /**  clean the area **/
        g.setColor(0x00000000);
        // Clipping and then filling clears the area on every frame before the current state draws.
        g.setClip(0, (0), (0), (0));
        g.fillRect((0), (0), (0), (0));

        switch (state) {
            case 0:
                // Nothing is drawn on this frame; the text first appears on the next paint, once
                // layoutText has set state 1.
                layoutText();
                break;
            case 1:
                drawLines(g);
                drawButtons(g, "确定", "返回");
                switch (((GameScreen) null).consumeCommand()) {
                    case 0:
                        state = 2;
                        break;
                    case 1:
                        ((GameScreen) null).exit();
                        // After exit, the next frames show state 4 with its continue and exit
                        // labels.
                        state = 4;
                        ((GameScreen) null).cancelKeys();
                        break;
                    case 2:
                        scrollUp();
                        break;
                    case 3:
                        scrollDown();
                        break;
                }
                break;
            case 2:
                g.setColor(0x00000000);
                g.drawString(null,
                        (0), (0),
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                drawLines(g);
                drawButtons(g, "继续", null);
                switch (((GameScreen) null).consumeCommand()) {
                    case 0:
                        ((GameScreen) null).setPaused(true);
                        break;
                    case 2:
                        scrollUp();
                        break;
                    case 3:
                        scrollDown();
                        break;
                }
                break;
            case 4:
                drawLines(g);
                drawButtons(g, "继续", "退出游戏");
                switch (((GameScreen) null).consumeCommand()) {
                    case 0:
                        ((GameScreen) null).setPaused(false);
                        break;
                    case 1:
                        ((GameScreen) null).exit();
                        break;
                    case 2:
                        scrollUp();
                        break;
                    case 3:
                        scrollDown();
                        break;
                }
                break;
        }
    }

    // splits the text into lines that fit the available width
    private void layoutText() {
        String text = null;
        ((Vector) null).removeAllElements();

        scrollIndex = 0;
        visibleLines = 0;
        margin = 5;
        baseY = ((Font) null).getHeight() + 1;
        lineHeight = ((Font) null).getHeight() + 1;
        // The width keeps both margins plus 15 more pixels, which leaves room for the scroll bar
        // drawn near the right edge.
        int width = (0)
                - (margin << 1) - 5 - 10;
        int height = (0)
                - (baseY << 1) - lineHeight - 3;

        // Any leftover height is split above the text, which centres the block: for a height of
        // 100 and a lineHeight of 13, 7 lines fit and baseY moves down by 9/2 = 4.
        visibleLines = height / lineHeight;
        baseY += (height % lineHeight) / 2;

        int len = text.length();
        int j = 1;
        int pos = 0;
        // The slice pos..j-1 grows one character at a time; once its width passes the limit, that
        // slice becomes a line and the next line starts at j.
        for (; j < len; j++) {
            if (((Font) null).substringWidth(text, pos, j
                    - pos) > width) {
                ((Vector) null).addElement(text.substring(pos, j));
                pos = j;
            }
        }
        // This adds the text after the last break; an empty text skips the loop and adds one empty
        // line.
        if (j > pos) {
            ((Vector) null).addElement(text.substring(pos));
        }
        // The cap keeps size minus visibleLines at zero or more, which scrollDown and the scroll
        // bar rely on.
        if (visibleLines > ((Vector) null).size()) {
            visibleLines = ((Vector) null).size();
        }

        ((GameScreen) null).cancelKeys();
        state = 1;
    }

    /**release **/
    public final void release() {
        lines = null;
    }

    private void scrollUp() {
        if (scrollIndex > 0) {
            --scrollIndex;
        }
        ((GameScreen) null).cancelKeys();
    }

    private void scrollDown() {
        // The largest index leaves the last page full: for 10 lines with 7 visible, scrollIndex
        // runs from 0 to 3.
        if (scrollIndex < (((Vector) null).size() - visibleLines)) {
            ++scrollIndex;
        }
        ((GameScreen) null).cancelKeys();
    }

    private void drawLines(Graphics g) {
        g.setColor(0x00000000);
        for (int i = 0; i < visibleLines; i++) {
            if (scrollIndex + i < ((Vector) null).size()) {
                g.drawString((String) ((Vector) null).elementAt(
                        scrollIndex + i),
                        (margin),
                        baseY + i * lineHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // The bar is only drawn when the text overflows, so the divisor below is always positive.
        if (visibleLines < ((Vector) null).size()) {
            // draw scroll bar
            g.setColor(0x00000000);
            g.drawLine(-3, 3,
                    -3,
                    (0)
                    - lineHeight - 5);
            // The thumb's y grows in proportion to scrollIndex over the track: for an 80-pixel
            // track and 3 steps, index 3 gives 3 + 80 = 83.
            g.fillRect(-5, 3
                    + scrollIndex
                    * (0
                    - lineHeight - 8)
                    / (((Vector) null).size() - visibleLines),
                    4, 2);
        }
    }

    /**draw the button text**/
    private void drawButtons(Graphics g, String leftCmd, String rightCmd) {
        g.setColor(0x00000000);
        g.drawString(leftCmd,
                1,
                -1,
                Graphics.LEFT | Graphics.BOTTOM);
        // The right label is optional; state 3 passes null so that only the left one is drawn.
        if (rightCmd != null) {
            g.drawString(rightCmd,
                    -1,
                    -1,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
