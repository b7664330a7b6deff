/*
 * Static helpers for the game. They read little-endian numbers, pull entries out of indexed
 * resource files and split CR LF text. They also draw outlined or wrapped text, sprite digits and
 * corner icons on a 240 by 320 screen. A 12-byte save record is kept in a record store.
 * readResourceBytes and openDataStream both walk an offset table, and loadImage, loadText and
 * loadHeaderedString build on readResourceBytes. initSaveData must create saveData before any
 * save-byte or record method touches it.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    private static Random random;
    /**
     * Scratch buffers reused by every stream read, so their contents last only until the next
     * call.
     */
    private static byte[] byteBuffer;
    private static byte[] shortBuffer;
    private static byte[] intBuffer;
    /**
     * Bytes 6-9 hold one little-endian int and the other bytes hold single values. Byte 1 is left
     * out of both clears in accessRecordStore.
     */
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
     * A negative draw is negated before the remainder is taken. For n = 10, a draw of -27 gives 7.
     * n = 0 throws ArithmeticException.
     */
    public static int randomInt(final int n) {
        int nextInt;
        if ((nextInt = GameUtil.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % n;
    }
    
    public static byte readByte(final InputStream inputStream) throws IOException {
        inputStream.read(GameUtil.byteBuffer);
        return GameUtil.byteBuffer[0];
    }
    
    /**
     * Byte 0 is the low byte, taken unsigned, and byte 1 is the high byte, keeping its sign. So
     * the bytes 34 12 give 0x1234.
     */
    public static short readShort(final InputStream inputStream) throws IOException {
        inputStream.read(GameUtil.shortBuffer);
        final byte b;
        return (short)((b = GameUtil.shortBuffer[1]) << 8 | (GameUtil.shortBuffer[0] & 0xFF));
    }
    
    // Parses the number after the full-width colon on line i, shifted left by 10.
    public static final int readScaledValue(final String s, int i) {
        try {
            int n = 0;
            while (true) {
                int n2 = s.indexOf(13, n);
                if (n2 < 0) {
                    n2 = s.length();
                }
                if (--i < 0) {
                    return Integer.parseInt(s.substring(s.indexOf('\uff1a', n) + 1, n2)) << 10;
                }
                n = n2 + 1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Builds n2 bytes from offset n, lowest byte first. Only the top byte keeps its sign, so a
     * 1-byte read of 0x80 gives -128.
     */
    public static int readLittleEndian(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = n2 - 1; i >= 0; --i) {
            final int n4 = n3 << 8;
            if (i == n2 - 1) {
                n3 = (n4 | array[i + n]);
            }
            else {
                n3 = (n4 | (array[i + n] & 0xFF));
            }
        }
        return n3;
    }
    
    /**
     * If the entry can't be read, resourceBytes is null and the length access throws
     * NullPointerException.
     */
    public static Image loadImage(final String s, final int n) {
        final byte[] resourceBytes;
        return Image.createImage(resourceBytes = readResourceBytes(s, n), 0, resourceBytes.length);
    }
    
    public static String loadText(final String s, final int n) {
        final byte[] resourceBytes;
        // Two bytes per character, with the first character dropped, so 8 bytes give 3 characters.
        final char[] array = new char[(resourceBytes = readResourceBytes(s, n)).length / 2 - 1];
        for (int i = 1; i < resourceBytes.length / 2; ++i) {
            array[i - 1] = (char)readLittleEndian(resourceBytes, i << 1, 2);
        }
        final String s2 = new String(array);
        System.gc();
        return s2;
    }
    
    // Lines are separated by CR LF; returns null when the line does not exist.
    public static String getLine(final String s, int i) {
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
     * Splits s into pieces that fit within n5 pixels in the current font. It skips the first n
     * pieces and draws up to n2 more at x n3, starting at y n4 and stepping n6, with outline
     * colour 0 and fill n8. Returns true once the whole string has been consumed.
     */
    public static boolean drawWrappedText(final Graphics graphics, final String s, int n, int n2, final int n3, int n4, final int n5, final int n6, final boolean b, final int n7, final int n8) {
        int i = 0;
        int lineCount = 0;
        final int length = s.length();
        int j;
        for (; i < length && n2 > 0; i = j) {
            for (j = i + 1; j < length; ++j) {
                // Adding n3 on both sides reduces the test to width >= n5. On reaching that width,
                // j steps back one, so chars i to j-1 are the longest run that fits.
                if (n3 + graphics.getFont().substringWidth(s, i, j - i) >= n3 + n5) {
                    --j;
                    break;
                }
            }
            // Pieces up to the n-th are only measured to move i forward, which lets a caller page
            // through text by raising n.
            if (++lineCount > n) {
                String substring = null;
                try {
                    substring = s.substring(i, j);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                drawOutlinedString(graphics, substring, n3, n4, 20, 0, n8);
                n4 += n6;
                --n2;
            }
        }
        return i >= length;
    }
    
    /**
     * Text before the first '%'. It is empty when there is no '%' or when '%' is the first
     * character. "Hit%2 x%y" gives "Hit".
     */
    public static String getBeforePercent(final String s) {
        int i = s.indexOf("%");
        String s2 = "";
        if (i > 0) {
            s2 = s.substring(0, i);
        }
        return s2;
    }
    
    /**
     * Parses the one character after the first '%', so "Hit%2 x" gives 2. Returns -1 when no '%'
     * follows index 0, and a non-digit throws NumberFormatException.
     */
    public static int getDigitAfterPercent(final String s) {
        int n = -1;
        final int index;
        if ((index = s.indexOf("%")) > 0) {
            n = Integer.parseInt(s.substring(index + 1, index + 2));
        }
        return n;
    }
    
    /**
     * Everything after the second '%'. "Hit%2 x%y" gives "y".
     */
    public static String getAfterSecondPercent(final String s) {
        String s2 = "";
        final int index = s.indexOf("%");
        final int index2 = s.indexOf("%", index + 1);
        if (index > 0 && index2 > index) {
            s2 = s.substring(index2 + 1);
        }
        return s2;
    }
    
    // Five header values are stored in array, followed by a length-prefixed UTF-16LE string.
    public static String loadHeaderedString(final String s, final int n, final int[] array) {
        String s2 = null;
        final byte[] resourceBytes;
        if ((resourceBytes = readResourceBytes(s, n)) != null) {
            // Bytes 0-1 hold a 2-byte value and bytes 2-5 one byte each. Bytes 6-7 give the
            // string's byte length, and the characters start at byte 8. A length of 10 gives 5
            // characters. array needs at least five slots.
            array[0] = readLittleEndian(resourceBytes, 0, 2);
            array[1] = readLittleEndian(resourceBytes, 2, 1);
            array[2] = readLittleEndian(resourceBytes, 3, 1);
            array[3] = readLittleEndian(resourceBytes, 4, 1);
            array[4] = readLittleEndian(resourceBytes, 5, 1);
            final char[] array2 = new char[readLittleEndian(resourceBytes, 6, 2) / 2];
            for (int i = 0; i < array2.length; ++i) {
                array2[i] = (char)readLittleEndian(resourceBytes, (i << 1) + 8, 2);
            }
            final String s3 = new String(array2);
            s2 = s3;
            System.gc();
        }
        return s2;
    }
    
    /**
     * Reads only entry n's start offset and returns the open stream positioned there, for the
     * caller to read and close. Returns null on any failure.
     */
    public static InputStream openDataStream(final String s, final int n) {
        int i = 0;
        try {
            final InputStream resourceAsStream;
            (resourceAsStream = GameUtil.class.getResourceAsStream(s)).read(GameUtil.intBuffer);
            final int littleEndian = readLittleEndian(GameUtil.intBuffer, 0, 4);
            for (int j = 0; j < littleEndian; ++j) {
                resourceAsStream.read(GameUtil.intBuffer);
                if (j == n) {
                    i = readLittleEndian(GameUtil.intBuffer, 0, 4);
                }
            }
            skip(resourceAsStream, i);
            return resourceAsStream;
        }
        catch (Exception ex) {
            System.out.println("Exception: Function.openDataFile( ) err : " + ex);
            return null;
        }
    }
    
    // A buffered stream may skip fewer bytes than asked, so this repeats until n are passed.
    private static void skip(final InputStream in, long n) throws IOException {
        while (n > 0) {
            final long k = in.skip(n);
            // A skip of zero or less ends the loop, so at end of stream the position can stop
            // short of n.
            if (k <= 0) {
                break;
            }
            n -= k;
        }
    }
    
    // The resource starts with an entry count followed by one offset per entry.
    static byte[] readResourceBytes(final String s, final int n) {
        int i = 0;
        int n2 = 0;
        try {
            final InputStream resourceAsStream;
            (resourceAsStream = GameUtil.class.getResourceAsStream(s)).read(GameUtil.intBuffer);
            final int littleEndian = readLittleEndian(GameUtil.intBuffer, 0, 4);
            for (int j = 0; j < littleEndian; ++j) {
                resourceAsStream.read(GameUtil.intBuffer);
                if (j == n) {
                    i = readLittleEndian(GameUtil.intBuffer, 0, 4);
                }
                else if (j == n + 1) {
                    // The length is the next offset minus this one. The last entry has no next
                    // offset, so its array is empty.
                    n2 = readLittleEndian(GameUtil.intBuffer, 0, 4) - i;
                }
            }
            skip(resourceAsStream, i);
            final byte[] array = new byte[n2];
            int off = 0;
            // One read may return fewer bytes than asked, hence the loop. A -1 at end of stream
            // leaves the rest of the array zero.
            while (off < n2) {
                final int r = resourceAsStream.read(array, off, n2 - off);
                if (r < 0) {
                    break;
                }
                off += r;
            }
            resourceAsStream.close();
            return array;
        }
        catch (Exception ex) {
            System.out.println("Exception: Function.readDataFile( ) err : " + ex);
            return null;
        }
    }
    
    /**
     * Skips n CR LF lines, then draws up to n2 lines at x n3 from y n4, stepping n5 each line, in
     * fixed colours. Returns true once the last line is reached. With n = 1 and n2 = 2,
     * "a\r\nb\r\nc" draws b and c and returns true.
     */
    public static boolean drawLines(final Graphics graphics, final String s, int n, int n2, final int n3, int n4, final int n5, final int n6) {
        int n7 = 0;
        int index;
        do {
            index = s.indexOf(13, n7);
            if (--n < 0) {
                --n2;
                if (index == -1) {
                    drawOutlinedString(graphics, s.substring(n7), n3, n4, 20, 20480, 16580429);
                }
                else {
                    drawOutlinedString(graphics, s.substring(n7, index), n3, n4, 20, 20480, 16580429);
                }
                n4 += n5;
            }
            n7 = index + 2;
        } while (index >= 0 && n2 > 0);
        return index < 0;
    }
    
    /**
     * Clamps the start point to be non-negative and the end point to at most 239 and 319, the
     * screen's last column and row.
     */
    public static void drawClippedLine(final Graphics graphics, int n, int n2, int n3, int n4) {
        if (n < 0) {
            n = 0;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n3 >= 240) {
            n3 = 239;
        }
        if (n4 >= 320) {
            n4 = 319;
        }
        graphics.drawLine(n, n2, n3, n4);
    }
    
    /**
     * Draws s at each of the eight neighbouring pixels in color, then at the centre in color2,
     * which gives a one-pixel outline.
     */
    public static void drawOutlinedString(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int color, final int color2) {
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
    public static void drawNumber(final Graphics graphics, final SpriteSet set, final int n, final int n2, final int n3, final int n4, int n5) {
        int n6 = 0;
        if (n5 < 0) {
            n5 = 0;
        }
        // Starts at x n3 plus n widths of frame n2 and moves left by each digit's own width. For n
        // = 3 and 42, it draws 2, then 4, then 0, so only the lowest n digits appear, zero-padded.
        // A negative value draws as zeros.
        int n7 = n3 + set.getGlyphWidth(n2) * n;
        for (int i = 0; i < n; ++i) {
            final int n8 = n5 % 10;
            n5 /= 10;
            n6 = n7 - set.getGlyphWidth(n2 + n8);
            set.paint(graphics, n6, n4, n2 + n8);
            n7 = n6;
        }
    }
    
    public static void drawBottomLeftIcons(final Graphics graphics, final SpriteSet set, final int n, final int n2, final boolean b, final boolean b2) {
        // Glyph 25 sits 4 pixels in from the bottom-left corner. When b2 holds, glyph 26 sits 4
        // pixels in from the bottom-right corner.
        final int n3 = 240 - set.getGlyphWidth(25) - 4;
        final int n4 = 320 - set.getGlyphHeight(25) - 4;
        set.paint(graphics, 4, n4, 25);
        if (b2) {
            set.paint(graphics, n3, n4, 26);
        }
    }
    
    public static void drawBottomRightIcons(final Graphics graphics, final SpriteSet set, final int n, final int n2, final boolean b, final boolean b2) {
        // Glyph 27 goes at the left when b holds and glyph 28 at the right when b2 holds. Both
        // rows use glyph 27's height.
        final int n3 = 240 - set.getGlyphWidth(27) - 4;
        final int n4 = 320 - set.getGlyphHeight(27) - 4;
        if (b) {
            set.paint(graphics, 4, n4, 27);
        }
        if (b2) {
            set.paint(graphics, n3, n4, 28);
        }
    }
    
    /**
     * Allocates a fresh 12-byte record with byte 1 set to 80.
     */
    public static void initSaveData(final int n) {
        GameUtil.saveSize = 12;
        (GameUtil.saveData = new byte[12])[1] = 80;
    }
    
    public static void loadRecord() {
        accessRecordStore(0);
    }
    
    public static void saveRecord() {
        accessRecordStore(1);
    }
    
    public static void resetRecord() {
        accessRecordStore(2);
    }
    
    /**
     * Indexes 0-5, 10 and 11 return one signed byte, so a stored 200 reads back as -56. Index 6
     * returns the int in bytes 6-9, and any other index returns 0.
     */
    public static final int getSaveByte(final int n) {
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                return readLittleEndian(GameUtil.saveData, n, 1);
            }
            case 10:
            case 11: {
                return readLittleEndian(GameUtil.saveData, n, 1);
            }
            case 6: {
                return readLittleEndian(GameUtil.saveData, 6, 4);
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Single-byte slots keep the low 8 bits of n2. Index 6 stores four little-endian bytes, which
     * getSaveByte(6) reads back whole. Other indexes are ignored.
     */
    public static void setSaveByte(final int n, final int n2) {
        switch (n) {
            case 0: {
                GameUtil.saveData[0] = (byte)n2;
                break;
            }
            case 1: {
                GameUtil.saveData[1] = (byte)n2;
                break;
            }
            case 2: {
                GameUtil.saveData[2] = (byte)n2;
                break;
            }
            case 3: {
                GameUtil.saveData[3] = (byte)n2;
                break;
            }
            case 4: {
                GameUtil.saveData[4] = (byte)n2;
                break;
            }
            case 5: {
                GameUtil.saveData[5] = (byte)n2;
                break;
            }
            case 10: {
                GameUtil.saveData[10] = (byte)n2;
                break;
            }
            case 11: {
                GameUtil.saveData[11] = (byte)n2;
                break;
            }
            case 6: {
                GameUtil.saveData[6] = (byte)n2;
                GameUtil.saveData[7] = (byte)(n2 >>> 8);
                GameUtil.saveData[8] = (byte)(n2 >>> 16);
                GameUtil.saveData[9] = (byte)(n2 >>> 24);
                break;
            }
        }
    }
    
    // Mode 0 loads, 1 saves, 2 resets the data and then saves it.
    private static void accessRecordStore(int n) {
        try {
            // A reset zeroes every byte except byte 1, sets byte 5 to 3 and the int at 6 to 0,
            // then switches to mode 1 so these values are written.
            if (n == 2) {
                for (int i = 0; i < GameUtil.saveSize; ++i) {
                    if (i != 1) {
                        GameUtil.saveData[i] = 0;
                    }
                    setSaveByte(5, 3);
                    setSaveByte(6, 0);
                }
                n = 1;
            }
            final RecordStore recordStore;
            final RecordEnumeration enumerateRecords;
            // Only the first enumerated record is used: a load replaces saveData with it and a
            // save overwrites it. With no record yet, a load zeroes saveData except byte 1 and a
            // save adds a record. Errors are printed, and saveData keeps its state at that point.
            if ((enumerateRecords = (recordStore = RecordStore.openRecordStore("TANK_RMS", true)).enumerateRecords(null, null, false)).hasNextElement()) {
                final int nextRecordId = enumerateRecords.nextRecordId();
                if (n == 0) {
                    GameUtil.saveData = recordStore.getRecord(nextRecordId);
                }
                else if (n == 1) {
                    recordStore.setRecord(nextRecordId, GameUtil.saveData, 0, GameUtil.saveSize);
                }
            }
            else if (n == 0) {
                for (int j = 0; j < GameUtil.saveSize; ++j) {
                    if (j != 1) {
                        GameUtil.saveData[j] = 0;
                    }
                }
            }
            else if (n == 1) {
                recordStore.addRecord(GameUtil.saveData, 0, GameUtil.saveSize);
            }
            enumerateRecords.destroy();
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println("Exception: error: SaveDocument() " + ex);
        }
    }
}
