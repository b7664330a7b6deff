package com.obvilio.util;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing and number helpers shared by the screens: filled areas, outlined text, paged text,
 * random numbers and sine/cosine scaled by 1024.
 */
public final class Painter
{
    private static Random random = new Random();

    private Painter()
    {
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb)
    {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    // Resets the clip to the area before filling it.
    public static void fillArea(Graphics g, int x, int y, int w, int h, int rgb)
    {
        g.setClip(x, y, w, h);
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws the text in outline at the eight surrounding offsets, then in fill on top, which gives
     * a one-pixel outline.
     */
    public static void drawText(Graphics g, String s, int x, int y, int outline, int fill, int anchor)
    {
        g.setColor(outline);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Skips first CR LF lines, then draws up to lines more, lineH pixels apart, in the current
     * colour. Returns true when the last line was reached, false when lines ran out first.
     */
    public static boolean drawPagedText(Graphics g, String s, int first, int lines, int x, int y, int lineH, int anchor)
    {
        int pos = 0;
        int index;
        do {
            index = s.indexOf(13, pos);
            if (--first < 0) {
                --lines;
                g.drawString(index == -1 ? s.substring(pos) : s.substring(pos, index), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
                y += lineH;
            }
            pos = index + 2;
        } while (index >= 0 && lines > 0);
        return index < 0;
    }

    // 0 .. n-1
    public static int randomIndex(int n)
    {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    // lo .. hi
    public static int randomBetween(int lo, int hi)
    {
        return lo + randomIndex(hi - lo + 1);
    }

    // -(n-1) .. n-1
    public static int randomBelow(int n)
    {
        return random.nextInt() % n;
    }

    public static int sinFixed(int deg)
    {
        return (int) (Math.sin(Math.toRadians(deg)) * 1024);
    }

    public static int cosFixed(int deg)
    {
        return (int) (Math.cos(Math.toRadians(deg)) * 1024);
    }
}
