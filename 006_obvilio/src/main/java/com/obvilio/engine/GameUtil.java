package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: packed resource files, text, drawing and the settings record.
 */
public final class GameUtil {
    private static Random random;
    private static byte[] byteBuffer;
    private static byte[] shortBuffer;
    private static byte[] intBuffer;
    private static byte[] saveData;
    private static int saveSize;

    static {
        GameUtil.byteBuffer = new byte[1];
        GameUtil.shortBuffer = new byte[2];
        GameUtil.intBuffer = new byte[4];
        (GameUtil.random = new Random()).setSeed(System.currentTimeMillis());
    }

    private GameUtil() {
    }

    /**
     * n must be positive; 0 throws ArithmeticException.
     */
    public static int randomInt(final int n) {
        int nextInt;
        if ((nextInt = GameUtil.random.nextInt()) < 0) {
            nextInt = -nextInt & Integer.MAX_VALUE;
        }
        return nextInt % n;
    }

    public static byte readByte(final InputStream inputStream) throws IOException {
        inputStream.read(GameUtil.byteBuffer);
        return GameUtil.byteBuffer[0];
    }

    public static short readShort(final InputStream inputStream) throws IOException {
        inputStream.read(GameUtil.shortBuffer);
        // Low byte first: bytes {0x34, 0x12} give 0x1234.
        return (short) (GameUtil.shortBuffer[1] << 8 | (GameUtil.shortBuffer[0] & 0xFF));
    }

    // Parses the number after the full-width colon on line i, shifted left by 10.
    public static final int readParam(final String s, int i) {
        try {
            int n = 0;
            while (true) {
                final int n2 = s.indexOf(13, n);
                if (--i < 0) {
                    return Integer.parseInt(s.substring(s.indexOf('\uff1a', n) + 1, n2 < 0 ? s.length() : n2)) << 10;
                }
                n = n2 + 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Low byte first, and only the top byte keeps its sign, so one-byte reads of 128 to 255 come
     * back negative.
     */
    public static int readInt(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = n2 - 1; i >= 0; --i) {
            final int n4 = n3 << 8;
            if (i == n2 - 1) {
                n3 = (n4 | array[i + n]);
            } else {
                n3 = (n4 | (array[i + n] & 0xFF));
            }
        }
        return n3;
    }

    public static Image loadImage(final String s, final int n) {
        final byte[] data = loadData(s, n);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * UTF-16LE text; the first 16-bit unit is skipped.
     */
    public static String readString(final String s, final int n) {
        final byte[] data = loadData(s, n);
        final char[] array = new char[data.length / 2 - 1];
        for (int i = 1; i < data.length / 2; ++i) {
            array[i - 1] = (char) readInt(data, i << 1, 2);
        }
        final String s2 = new String(array);
        System.gc();
        return s2;
    }

    // Lines are separated by CR LF; returns null when the line does not exist.
    public static String nextEntry(final String s, int i) {
        int n2 = 0;
        String line = null;
        int index;
        do {
            if ((index = s.indexOf(13, n2)) == -1) {
                if (--i < 0) {
                    line = s.substring(n2);
                }
                return line;
            }
            if (--i < 0) {
                line = s.substring(n2, index);
                return line;
            }
            n2 = index + 2;
        } while (index >= 0);
        return line;
    }

    /**
     * Skips the first n lines of text wrapped to width n5, then draws up to n2 lines from (n3,
     * n4), n6 pixels apart. Returns true once the whole text has been drawn.
     */
    public static boolean drawWrapped(final Graphics graphics, final String s, int n, int n2, final int n3, int n4, final int n5, final int n6, final boolean b, final int n7, final int n8) {
        int i = 0;
        int lineCount = 0;
        final int length = s.length();
        int j;
        for (; i < length && n2 > 0; i = j) {
            for (j = i + 1; j < length; ++j) {
                if (graphics.getFont().substringWidth(s, i, j - i) >= n5) {
                    --j;
                    break;
                }
            }
            if (++lineCount > n) {
                drawText(graphics, s.substring(i, j), n3, n4, 20, n7, n8);
                n4 += n6;
                --n2;
            }
        }
        return i >= length;
    }

    // "name%side%text": the speaker before the first '%'.
    public static String getSpeaker(final String s) {
        int i = s.indexOf("%");
        String s2 = "";
        if (i > 0) {
            s2 = s.substring(0, i);
        }
        return s2;
    }

    // The single digit right after the first '%'; -1 when there is none.
    public static int getSide(final String s) {
        int n = -1;
        final int index;
        if ((index = s.indexOf("%")) > 0) {
            n = Integer.parseInt(s.substring(index + 1, index + 2));
        }
        return n;
    }

    // The text after the second '%'.
    public static String getDialogText(final String s) {
        String s2 = "";
        final int index = s.indexOf("%");
        final int index2 = s.indexOf("%", index + 1);
        if (index > 0 && index2 > index) {
            s2 = s.substring(index2 + 1);
        }
        return s2;
    }

    /**
     * Bytes 0-1 hold the total line count, bytes 2 to 5 lines per page, x, y and line height,
     * bytes 6-7 the text length in bytes, and the UTF-16LE text follows from byte 8.
     */
    public static String readEntry(final String s, final int n, final int[] array) {
        String s2 = null;
        final byte[] data;
        if ((data = loadData(s, n)) != null) {
            array[0] = readInt(data, 0, 2);
            array[1] = readInt(data, 2, 1);
            array[2] = readInt(data, 3, 1);
            array[3] = readInt(data, 4, 1);
            array[4] = readInt(data, 5, 1);
            final char[] array2 = new char[readInt(data, 6, 2) / 2];
            for (int i = 0; i < array2.length; ++i) {
                array2[i] = (char) readInt(data, (i << 1) + 8, 2);
            }
            s2 = new String(array2);
            System.gc();
        }
        return s2;
    }

    /**
     * A packed file starts with an int entry count, then one int offset per entry counted from
     * the end of that table. Returns the stream at the start of entry n; the caller closes it.
     */
    public static InputStream openStream(final String s, final int n) {
        int i = 0;
        try {
            final InputStream in;
            (in = GameUtil.class.getResourceAsStream(s)).read(GameUtil.intBuffer);
            final int count = readInt(GameUtil.intBuffer, 0, 4);
            for (int j = 0; j < count; ++j) {
                in.read(GameUtil.intBuffer);
                if (j == n) {
                    i = readInt(GameUtil.intBuffer, 0, 4);
                }
            }
            skip(in, i);
            return in;
        } catch (Exception ex) {
            System.out.println("Exception: openStream err : " + s + " " + ex);
            return null;
        }
    }

    // skip may pass over fewer bytes than asked, so it is repeated.
    private static void skip(final InputStream in, long n) throws IOException {
        while (n > 0) {
            final long k = in.skip(n);
            if (k <= 0) {
                in.read();
                n--;
            } else {
                n -= k;
            }
        }
    }

    // The length of entry n is the next offset minus its own; the last entry runs to the end.
    public static byte[] loadData(final String s, final int n) {
        int i = 0;
        int n2 = -1;
        try {
            final InputStream in;
            (in = GameUtil.class.getResourceAsStream(s)).read(GameUtil.intBuffer);
            final int count = readInt(GameUtil.intBuffer, 0, 4);
            for (int j = 0; j < count; ++j) {
                in.read(GameUtil.intBuffer);
                if (j == n) {
                    i = readInt(GameUtil.intBuffer, 0, 4);
                } else if (j == n + 1) {
                    n2 = readInt(GameUtil.intBuffer, 0, 4) - i;
                }
            }
            skip(in, i);
            if (n2 < 0) {
                n2 = in.available();
            }
            final byte[] array = new byte[n2];
            int got = 0;
            while (got < n2) {
                got += in.read(array, got, n2 - got);
            }
            in.close();
            return array;
        } catch (Exception ex) {
            System.out.println("Exception: loadData err : " + s + " " + ex);
            return null;
        }
    }

    /**
     * Skips n CR LF lines, then draws up to n2 more, n5 pixels apart. Returns true when the last
     * line was reached.
     */
    public static boolean scrollText(final Graphics graphics, final String s, int n, int n2, final int n3, int n4, final int n5, final int n6) {
        int n7 = 0;
        int index;
        do {
            index = s.indexOf(13, n7);
            if (--n < 0) {
                --n2;
                if (index == -1) {
                    drawText(graphics, s.substring(n7), n3, n4, n6, 0, 9032420);
                } else {
                    drawText(graphics, s.substring(n7, index), n3, n4, n6, 0, 9032420);
                }
                n4 += n5;
            }
            n7 = index + 2;
        } while (index >= 0 && n2 > 0);
        return index < 0;
    }

    /**
     * Clamps the start point at 0 and the end point at the 128x160 screen.
     */
    public static void drawLine(final Graphics graphics, int n, int n2, int n3, int n4) {
        if (n < 0) {
            n = 0;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n3 >= 128) {
            n3 = 127;
        }
        if (n4 >= 160) {
            n4 = 159;
        }
        graphics.drawLine(n, n2, n3, n4);
    }

    /**
     * Draws the text in color at the eight surrounding offsets, then in color2 on top.
     */
    public static void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int color, final int color2) {
        graphics.setColor(color);
        graphics.drawString(s, n, n2 - 1, n3);
        graphics.drawString(s, n - 1, n2 - 1, n3);
        graphics.drawString(s, n - 1, n2, n3);
        graphics.drawString(s, n - 1, n2 + 1, n3);
        graphics.drawString(s, n, n2 + 1, n3);
        graphics.drawString(s, n + 1, n2 + 1, n3);
        graphics.drawString(s, n + 1, n2, n3);
        graphics.drawString(s, n + 1, n2 - 1, n3);
        graphics.setColor(color2);
        graphics.drawString(s, n, n2, n3);
    }

    // Draws n digits right to left; digit frames start at frame n2.
    public static void drawSprite(final Graphics graphics, final ImageBank bank, final int n, final int n2, final int n3, final int n4, int n5) {
        if (n5 < 0) {
            n5 = 0;
        }
        int n7 = n3 + bank.getWidth(n2) * n;
        for (int i = 0; i < n; ++i) {
            final int n8 = n5 % 10;
            n5 /= 10;
            final int n6 = n7 - bank.getWidth(n2 + n8);
            bank.drawFrame(graphics, n6, n4, n2 + n8);
            n7 = n6;
        }
    }

    // Frame 25 bottom left when b, frame 26 bottom right when b2.
    public static void drawSoftKeys(final Graphics graphics, final ImageBank bank, final int n, final int n2, final boolean b, final boolean b2) {
        if (b) {
            bank.drawFrame(graphics, 2, n2 - bank.getHeight(25) - 2, 25);
        }
        if (b2) {
            bank.drawFrame(graphics, n - bank.getWidth(26) - 2, n2 - bank.getHeight(26) - 2, 26);
        }
    }

    // Frame 27 bottom left when b, frame 28 bottom right when b2.
    public static void drawYesNoKeys(final Graphics graphics, final ImageBank bank, final int n, final int n2, final boolean b, final boolean b2) {
        if (b) {
            bank.drawFrame(graphics, 2, n2 - bank.getHeight(27) - 2, 27);
        }
        if (b2) {
            bank.drawFrame(graphics, n - bank.getWidth(28) - 2, n2 - bank.getHeight(28) - 2, 28);
        }
    }

    public static void fillArea(final Graphics graphics, final int x, final int y, final int w, final int h, final int rgb) {
        graphics.setClip(x, y, w, h);
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Layout: bytes 0 to 5, 10 and 11 are single values, and bytes 6 to 9 hold one int (key 6).
     */
    public static void setMode(final int n) {
        GameUtil.saveSize = n;
        GameUtil.saveData = new byte[n];
    }

    public static void reset() {
        accessRecordStore(0);
    }

    public static void commit() {
        accessRecordStore(1);
    }

    public static void open() {
        accessRecordStore(2);
    }

    public static final int readSetting(final int n) {
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
                return readInt(GameUtil.saveData, n, 1);
            case 6:
                return readInt(GameUtil.saveData, 6, 4);
            default:
                return 0;
        }
    }

    public static void writeSetting(final int n, final int n2) {
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
                GameUtil.saveData[n] = (byte) n2;
                break;
            case 6:
                GameUtil.saveData[6] = (byte) n2;
                GameUtil.saveData[7] = (byte) (n2 >>> 8);
                GameUtil.saveData[8] = (byte) (n2 >>> 16);
                GameUtil.saveData[9] = (byte) (n2 >>> 24);
                break;
        }
    }

    // Mode 0 loads, 1 saves, 2 clears the data and then saves it.
    private static void accessRecordStore(int n) {
        RecordStore recordStore = null;
        RecordEnumeration records = null;
        try {
            if (n == 2) {
                for (int i = 0; i < GameUtil.saveSize; ++i) {
                    GameUtil.saveData[i] = 0;
                }
                n = 1;
            }
            recordStore = RecordStore.openRecordStore("TANK_RMS", true);
            records = recordStore.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                final int id = records.nextRecordId();
                if (n == 0) {
                    GameUtil.saveData = recordStore.getRecord(id);
                } else {
                    recordStore.setRecord(id, GameUtil.saveData, 0, GameUtil.saveSize);
                }
            } else if (n == 0) {
                for (int j = 0; j < GameUtil.saveSize; ++j) {
                    GameUtil.saveData[j] = 0;
                }
            } else {
                recordStore.addRecord(GameUtil.saveData, 0, GameUtil.saveSize);
            }
        } catch (Exception ex) {
            System.out.println("Exception: error: SaveDocument() " + ex);
        } finally {
            if (records != null) {
                records.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    System.out.println("Exception: error: SaveDocument() " + ex);
                }
            }
        }
    }
}
