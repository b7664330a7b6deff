/*
 * Reads one entry of an indexed resource as 16-bit little-endian text and collects each name="..."
 * value="..." pair, in order, as a Property. readResourceChunk finds the entry's bytes through an
 * offset table, readResourceText turns them into a String, and loadProperties scans that string.
 * getEntry and getCount see nothing until a scan has set count.
 */
package com.obvilio.config;

import java.io.InputStream;
import java.util.Vector;

public final class PropertyReader {
    private int count;
    private static byte[] FOUR_BYTE_BUFFER;
    private Vector entries;

    public PropertyReader() {
        this.entries = new Vector(100);
        this.count = 0;
    }
    static {
        PropertyReader.FOUR_BYTE_BUFFER = new byte[4];
    }

    // Scans the resource text for <property name="..." value="..."> entries.
    public final boolean loadProperties(String s, int n) {
        final String resourceText;
        if ((resourceText = readResourceText(s, n)) != null && resourceText.length() > 0) {
            int i = 0;
            int index;
            do {
                final int index2;
                // Each pass finds a '<', then "property name=" after it, then the quoted name. i
                // and index move past each match, so the next pass starts after the last quote
                // found. When a search fails, i or index becomes -1 and the loop ends.
                if ((index = resourceText.indexOf("<", i)) >= 0 && (index2 = resourceText.indexOf("property name=", index)) >= 0 && (i = resourceText.indexOf("\"", index2)) >= 0 && (index = resourceText.indexOf("\"", i + 1)) >= 0) {
                    final String substring = resourceText.substring(i + 1, index);
                    final int index3 = resourceText.indexOf("value=", i);
                    if (index3 >= 0 && (i = resourceText.indexOf("\"", index3)) >= 0 && (index = resourceText.indexOf("\"", i + 1)) >= 0) {
                        this.entries.addElement(new Property(substring, resourceText.substring(i + 1, index)));
                    }
                }
            } while (i >= 0 && index >= 0);
            // Both branches return true, so an unreadable or empty resource also reports true and
            // leaves count at its previous value.
            this.count = this.entries.size();
            return true;
        }
        return true;
    }

    public final Property getEntry(final int n) {
        if (n >= 0 && n < this.count) {
            return (Property) this.entries.elementAt(n);
        }
        return null;
    }

    public final int getCount() {
        return this.count;
    }

    // Decodes a chunk of 16-bit little-endian characters, skipping the leading one.
    private static String readResourceText(final String s, final int n) {
        try {
            final byte[] resourceChunk;
            // Each character takes two bytes and the first character is dropped, so a 10-byte
            // chunk gives 4 characters. A null chunk throws here, and the method returns null.
            final char[] array = new char[(resourceChunk = readResourceChunk(s, n)).length / 2 - 1];
            for (int i = 1; i < resourceChunk.length / 2; ++i) {
                array[i - 1] = (char)readLittleEndian(resourceChunk, i << 1, 2);
            }
            final String s2 = new String(array);
            System.gc();
            return s2;
        }
        catch (Exception ex) {
            return null;
        }
    }

    // The resource starts with an entry count followed by one offset per entry.
    private static byte[] readResourceChunk(final String s, final int n) {
        int i = 0;
        int n2 = 0;
        InputStream resourceAsStream = null;
        try {
            (resourceAsStream = PropertyReader.class.getResourceAsStream(s)).read(PropertyReader.FOUR_BYTE_BUFFER);
            final int littleEndian = readLittleEndian(PropertyReader.FOUR_BYTE_BUFFER, 0, 4);
            for (int j = 0; j < littleEndian; ++j) {
                resourceAsStream.read(PropertyReader.FOUR_BYTE_BUFFER);
                if (j == n) {
                    i = readLittleEndian(PropertyReader.FOUR_BYTE_BUFFER, 0, 4);
                }
                else if (j == n + 1) {
                    // The last entry has no offset n+1, so n2 stays 0 and an empty array is
                    // returned.
                    n2 = readLittleEndian(PropertyReader.FOUR_BYTE_BUFFER, 0, 4) - i;
                }
            }
            resourceAsStream.skip(i);
            final byte[] array;
            resourceAsStream.read(array = new byte[n2]);
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                }
                catch (Exception ex2) {
                }
            }
        }
    }

    private static int readLittleEndian(final byte[] array, final int n, final int n2) {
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
}
