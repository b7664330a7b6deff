/*
 * Static helpers shared by the game: drawing routines for an area clipped to 208 by 208 pixels, a
 * clock-seeded random source, a single save slot kept in a record store, a horizontal tab menu,
 * and background music. Font metrics are fixed once in the static initializer, and both text
 * layout and menu geometry use them. Saving and loading serialize the party singleton into one
 * record, with SaveStore doing the reads. Menu drawing needs layoutMenu to have filled the menu
 * fields first, and every sound call needs initSounds to have created the player. Scroll position,
 * the text buffer and the mute flag each exist as one static copy shared by every caller.
 */
package com.obvilio.resource;

import com.obvilio.battle.GameCanvas;
import com.obvilio.battle.Party;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    private static Random rand;
    public static final Font font;
    /**
     * Width of one CJK ideograph in the font. The menu uses it as its item unit, and
     * drawWrappedText treats a width equal to it as a marker and replaces it with 12.
     */
    public static final int cjkCharWidth;
    public static final int fontHeight;
    /**
     * Font height plus two pixels of spacing between rows.
     */
    public static final int rowHeight;
    public static final int doubleFontHeight;
    /**
     * Only the length of this array is read here, through paletteCount.
     */
    private static int[] gradientColors;
    public static final int[] highlightColors;
    public static int colorA;
    public static int colorB;
    /**
     * One instance, handed out empty by takeTextBuffer to every caller.
     */
    private static StringBuffer textBuffer;
    private static SaveStore saveStore;
    /**
     * Vertical offset subtracted from every line that drawWrappedText draws. It starts at 12 and
     * resetScroll sets it back to 12.
     */
    private static int scrollY;
    private static int scrollTick;
    /**
     * These menu fields stay zero until layoutMenu runs.
     */
    private static int menuPadX;
    private static int menuPadY;
    private static int menuItemWidth;
    private static int menuItemHeight;
    private static int menuGap;
    private static int menuContentTop;
    private static int menuContentWidth;
    private static int menuContentHeight;
    private static int menuTextX;
    private static int menuTextY;
    private static int menuTextBottom;
    private static SoundPlayer soundPlayer;
    private static boolean muted;

    static {
        rand = new Random();
        // Seeding from the clock makes the random sequences differ between runs.
        rand.setSeed(System.currentTimeMillis());
        // The arguments are MIDP's system face, plain style and small size.
        Font font2 = Font.getFont(0, 0, 8);
        font = font2;
        cjkCharWidth = font2.charWidth('\u6b66');
        int height = font.getHeight();
        fontHeight = height;
        rowHeight = height + 2;
        doubleFontHeight = fontHeight << 1;
        gradientColors = new int[]{0, 16757760, 0, 15432192};
        highlightColors = new int[]{15432192, 16771725};
        colorA = 10053171;
        colorB = 16777113;
        int[] palette = {16747660, 16711680};
        textBuffer = new StringBuffer();
        saveStore = new SaveStore();
        scrollY = 12;
        scrollTick = 0;
    }

    // Lines in src are separated by "\r\n"; returns true when the end of src was reached.
    public static boolean drawLines(Graphics g, String src, int skip, int lineCount, int x, int y, int lineHeight, int anchor) {
        String temp;
        int index = 0;
        int endIndex;
        do {
            // Only the carriage return is searched for. The index then moves two characters past
            // it to step over the line feed that follows.
            endIndex = src.indexOf(13, index);
            // Lines before the first skip lines are read but not drawn. For example, with skip 1
            // and lineCount 1 on "A\r\nB\r\nC", A is passed over, B is drawn, and the method
            // returns false because more text follows.
            skip--;
            if (skip < 0) {
                lineCount--;
                if (endIndex == -1) {
                    temp = src.substring(index);
                } else {
                    temp = src.substring(index, endIndex);
                }
                // Each line is drawn horizontally centred (anchor 17 is HCENTER|TOP) at x 104,
                // which is half of 208, and each following line goes lineHeight lower.
                g.drawString(temp, 104, y, 17);
                y += lineHeight;
            }
            index = endIndex + 2;
        } while (endIndex >= 0 && lineCount > 0);
        // Returns true only when the last segment read had no carriage return after it, which
        // means the text has run out.
        return endIndex < 0;
    }

    /**
     * Fills a band the full 208 pixels wide, from y down for height pixels. The clip stays set to
     * that band, so later drawing on g is limited to it until something resets the clip.
     */
    public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(0, y, 208, height);
        g.setColor(color);
        g.fillRect(0, y, 208, height);
    }

    /**
     * For a positive x, returns a value from 0 to x - 1. Masking the sign bit keeps the remainder
     * from going negative, and an x of 0 returns 0 rather than dividing by zero.
     */
    public static final int randomInt(int x) {
        if (x == 0) {
            return 0;
        }
        return (rand.nextInt() & Integer.MAX_VALUE) % x;
    }

    /**
     * Returns the number of gradient colour entries plus one, so the four entries here give 5.
     */
    public static final int paletteCount() {
        return gradientColors.length + 1;
    }

    /**
     * Draws two nested one-pixel outlines and fills the inside. drawRect covers width pixels when
     * it is given width - 1, so for a width of 208 the fill starts at x + 2 and spans 204 pixels.
     */
    public static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 208, 208);
        g.setColor(16430150);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(15106580);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(16711366);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Draws a bar fixed at 26 pixels wide and three rows high. The share value/max is drawn in the
     * strong colours and the rest in the soft colours. max must not be zero; for example, value 30
     * with max 60 gives a leftWidth of 13.
     */
    public static void drawGradientBar(Graphics g, int x, int y, int width, int height, int value, int max) {
        g.setClip(0, 0, 208, 208);
        int leftWidth = value * 26 / max;
        int[] softColors = {11909055, 9674142, 6711923};
        int[] strongColors = {16275791, 13511714, 10753809};
        for (int i = 0; i < strongColors.length; i++) {
            g.setColor(softColors[i]);
            g.drawLine(x + leftWidth, y, x + 26 - 1, y);
            g.setColor(strongColors[i]);
            g.drawLine(x, y, x + leftWidth, y);
            y++;
        }
    }

    /**
     * Draws each character centred in a cell cellWidth wide, wraps after every charsPerLine
     * characters, and stops after maxLines rows. Returns true only when every character was drawn.
     * For example, "ABCDEFG" with 3 per line and 2 lines draws ABC and DEF, then returns false.
     */
    public static final boolean drawCenteredChars(Graphics gfx, int startX, int startY, int cellWidth, int lineHeight, String input, int maxChars, int charsPerLine, int maxLines, int color) {
        int index = 0;
        gfx.setClip(0, 0, 208, 208);
        gfx.setColor(color);
        int textLen = input.length();
        int lines = maxLines;
        int currentX = startX;
        int currentY = startY;
        while (index < textLen && lines > 0) {
            char ch = input.charAt(index);
            // Anchor 20 is TOP|LEFT. Half of the spare cell width is added so that narrow glyphs
            // sit centred in the cell.
            gfx.drawChar(ch, currentX + ((cellWidth - gfx.getFont().charWidth(ch)) >> 1), currentY, 20);
            index++;
            // Wrapping counts from the start of input, so charsPerLine must not be zero.
            if (index % charsPerLine == 0) {
                lines--;
                currentX = startX;
                currentY += lineHeight;
            } else {
                currentX += cellWidth;
            }
        }
        if (index < textLen) {
            return false;
        }
        return true;
    }

    /**
     * Draws at most maxChars characters in black, each centred in a cell charWidth wide, wrapping
     * every lineWidth characters with no limit on rows. Returns false when src was cut short. For
     * example, "ABCDE" with maxChars 3 draws ABC and returns false.
     */
    public static final boolean drawLimitedChars(Graphics g, int startX, int startY, int charWidth, int charHeight, String src, int maxChars, int lineWidth, int offset) {
        int y = startY;
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        int totalLen = src.length();
        int endIndex = Math.min(totalLen, maxChars);
        int x = startX;
        int index = 0;
        while (index < endIndex) {
            char letter = src.charAt(index);
            int drawX = x + ((charWidth - g.getFont().charWidth(letter)) >> 1);
            g.drawChar(letter, drawX, y, 20);
            int nextIndex = index + 1;
            if (nextIndex % lineWidth == 0) {
                index = nextIndex;
                x = startX;
                y += charHeight;
            } else {
                index = nextIndex;
                x += charWidth;
            }
        }
        if (endIndex < totalLen) {
            return false;
        }
        return true;
    }

    /**
     * Draws the text at all eight neighbouring offsets in the outline colour, then draws it once
     * more on top in the fill colour. This gives a one-pixel border, and drawing the fill last
     * keeps the centre visible.
     */
    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int baseline, int outline, int fill) {
        g.setClip(0, 0, 208, 208);
        g.setColor(outline);
        g.drawString(text, x, y - 1, baseline);
        g.drawString(text, x - 1, y - 1, baseline);
        g.drawString(text, x - 1, y, baseline);
        g.drawString(text, x - 1, y + 1, baseline);
        g.drawString(text, x, y + 1, baseline);
        g.drawString(text, x + 1, y + 1, baseline);
        g.drawString(text, x + 1, y, baseline);
        g.drawString(text, x + 1, y - 1, baseline);
        g.setColor(fill);
        g.drawString(text, x, y, baseline);
    }

    public static final void drawColoredString(Graphics g, String text, int x, int y, int baseline, int color) {
        g.setClip(0, 0, 208, 208);
        g.setColor(color);
        g.drawString(text, x, y, baseline);
    }

    // Draws text broken into fixed-length lines, scrolling upwards a little on each call.
    public static void drawWrappedText(Graphics g, String text, int x, int y, int lineHeight, int height, int charWidth, int align, GameCanvas start) {
        // Either standard line height is replaced by 12, and below, the CJK width is also replaced
        // by 12, so the layout uses fixed 12-pixel cells whatever the font.
        if (lineHeight == fontHeight || lineHeight == rowHeight) {
            lineHeight = 12;
        }
        if (charWidth == cjkCharWidth) {
            charWidth = 12;
        }
        // With a charWidth of 12 this gives 16 characters per line. lineCount is rounded up, so a
        // 40-character text makes 3 lines holding 16, 16 and 8 characters.
        int charsPerLine = 198 / charWidth;
        int lineCount;
        if (text.length() % charsPerLine == 0) {
            lineCount = text.length() / charsPerLine;
        } else {
            lineCount = text.length() / charsPerLine + 1;
        }
        String[] lines = new String[lineCount];
        // The clip starts at x 5 and 4 pixels below y, so lines show only inside the box.
        g.setClip(5, y + 4, 208, height - 4);
        for (int index = 0; index < lineCount; index++) {
            if ((index + 1) * charsPerLine > text.length()) {
                lines[index] = text.substring(index * charsPerLine, text.length());
            } else {
                lines[index] = text.substring(index * charsPerLine, (index + 1) * charsPerLine);
            }
            // MIDP ignores the high byte of the value passed to setColor, so this colour is black.
            g.setColor(0xff000000);
            // Lines start height pixels below y and move up as scrollY grows, so the text enters
            // from the bottom of the box.
            g.drawString(lines[index], 5, y + height + index * lineHeight - scrollY, 20);
        }
        // scrollTick is always left at a multiple of 3, so this test passes on every call and
        // scrollY moves up by one pixel each call.
        if (scrollTick % 3 == 0) {
            scrollY++;
            scrollTick = 0;
        }
        // Once all the lines have scrolled past, the position restarts at 1. For example, 3 lines
        // of 12 pixels in a 60-pixel box wrap once scrollY passes 96. All callers share this
        // state.
        if (scrollY > (lineHeight * lineCount) + height) {
            scrollY = 1;
        }
        scrollTick += 3;
    }

    /**
     * Empties the shared buffer and returns it. Whatever a previous caller left in it is lost, so
     * a caller must not keep it across another call.
     */
    public static final StringBuffer takeTextBuffer() {
        int start = textBuffer.length();
        textBuffer.delete(0, start);
        return textBuffer;
    }

    /**
     * Serializes the party into one record. It overwrites the first existing record, or adds a
     * record when the store is empty, so the store keeps a single save.
     */
    public static final void saveGame() {
        try {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteArrayOut);
            // Serialization happens before the store is opened. If it fails, nothing is stored and
            // only the stack trace is printed.
            Party.getInstance().save(dataOut);
            byte[] record = byteArrayOut.toByteArray();
            SaveStore store = saveStore;
            RecordStore saveRec = null;
            RecordEnumeration enumeration = null;
            try {
                saveRec = RecordStore.openRecordStore("jianghuwai", true);
                enumeration = saveRec.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    saveRec.setRecord(enumeration.nextRecordId(), record, 0, record.length);
                } else {
                    saveRec.addRecord(record, 0, record.length);
                }
                // The enumeration is destroyed before the store is closed. On a storage error both
                // are released the same way and the error is swallowed.
                enumeration.destroy();
                saveRec.closeRecordStore();
            } catch (Exception e) {
                if (enumeration != null) {
                    enumeration.destroy();
                }
                if (saveRec != null) {
                    try {
                        saveRec.closeRecordStore();
                    } catch (Exception e3) {
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * When a save exists, restores the party from the stored record and returns true. With no
     * save, it resets the party to its starting state and returns false.
     */
    public static final boolean loadGame() {
        try {
            if (hasSave()) {
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(saveStore.readRecord()));
                Party.getInstance().load(dataIn);
                return true;
            }
            resetProgress();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Removes the whole record store, but only when it holds a record. hasSave opens the store
     * with creation enabled, and errors during deletion are ignored.
     */
    public static final void deleteSave() {
        if (hasSave()) {
            SaveStore st = saveStore;
            try {
                RecordStore.deleteRecordStore("jianghuwai");
            } catch (Exception e) {
            }
        }
    }

    public static final void resetProgress() {
        Party.getInstance().reset();
    }

    /**
     * Zero records counts as no save, and so does a store that cannot be opened.
     */
    public static final boolean hasSave() {
        return saveStore.getRecordCount() > 0;
    }

    private GameUtil() {
    }

    public static void resetScroll() {
        scrollY = 12;
    }

    public static void drawBackground(Graphics g) {
        drawFrame(g, 0, 0, 208, 208);
    }

    /**
     * Works out the menu geometry from the font metrics. It must run before drawMenu,
     * drawMenuDivider, drawContentFrame or getMenuBottom, which otherwise see zeros. For example,
     * with a CJK glyph 12 wide and a font 12 high, items are 48 by 20, the content frame starts at
     * y 25 and measures 202 by 182, and the first label sits at (27, 7).
     */
    public static void layoutMenu() {
        menuPadX = 3;
        menuPadY = 3;
        menuItemWidth = (cjkCharWidth * 3) + 12;
        menuItemHeight = fontHeight + 8;
        menuGap = 3;
        menuContentTop = menuPadY + menuItemHeight + 2;
        menuContentWidth = 208 - (menuPadX << 1);
        menuContentHeight = (208 - (menuPadY << 1)) - menuItemHeight;
        menuTextX = menuPadX + (menuItemWidth / 2);
        menuTextY = menuPadY + ((menuItemHeight - fontHeight) / 2);
        menuTextBottom = menuContentTop + 3;
    }

    /**
     * Returns the first y below the tab row that content can use, three pixels below the top of
     * the content frame.
     */
    public static int getMenuBottom() {
        return menuTextBottom;
    }

    /**
     * Labels run left to right, each centred with anchor 17, spaced one item width minus a pixel
     * apart. The selected index is drawn in the highlight colour, and a line under the row
     * separates the tabs from the content. The clip is not reset here.
     */
    public static void drawMenu(Graphics g, String[] menu, int selected) {
        for (int i = 0; i < menu.length; i++) {
            if (selected == i) {
                g.setColor(16252928);
            } else {
                g.setColor(0);
            }
            g.drawString(menu[i], menuTextX + ((menuItemWidth - 1) * i), menuTextY, 17);
        }
        g.setColor(16430150);
        g.drawLine(menuPadX, menuPadY + menuItemHeight - 1, menuPadX + menuContentWidth, (menuPadY + menuItemHeight) - 1);
    }

    /**
     * Draws a line across the content width, two font heights above the bottom edge.
     */
    public static void drawMenuDivider(Graphics g) {
        g.setColor(16430150);
        g.drawLine(menuPadX, 208 - doubleFontHeight, menuPadX + menuContentWidth, 208 - doubleFontHeight);
    }

    public static void drawContentFrame(Graphics g) {
        drawFrame(g, menuGap, menuContentTop, menuContentWidth, menuContentHeight);
    }

    /**
     * Type 1 creates a StreamSoundPlayer, which opens each resource only when it is played. This
     * must be called before any other sound method.
     */
    public static final void initSounds(String[] srcSounds) {
        soundPlayer = SoundPlayer.create(1, srcSounds);
    }

    public static final boolean isMuted() {
        return muted;
    }

    /**
     * The flag is passed unchanged to setEnabled, so true sets the volume to 80, and false
     * silences the player and stops the current track.
     */
    public static final void setMuted(boolean b) {
        muted = b;
        soundPlayer.setEnabled(b);
    }

    public static final void playBgm() {
        playTrack(0, -1);
    }

    public static final void toggleMute() {
        muted = !muted;
        soundPlayer.setEnabled(muted);
    }

    /**
     * When the flag is set, restarts track 0 looping indefinitely (-1). Otherwise it stops
     * whatever is playing.
     */
    public static final void playTrack(int sound, int loopCount) {
        if (muted) {
            restartTrack(0, -1);
        } else {
            soundPlayer.stop2();
        }
    }

    /**
     * Stops first so that only one track plays. play itself returns without starting anything when
     * the volume is zero.
     */
    public static final void restartTrack(int sound, int loopCount) {
        soundPlayer.stop2();
        soundPlayer.play(sound, loopCount);
    }

    public static final void stopSound() {
        soundPlayer.stop2();
    }
}
