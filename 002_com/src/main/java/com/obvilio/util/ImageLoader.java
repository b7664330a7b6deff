package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the packed resource files: an int32 LE entry count, one int32 LE offset per entry
 * (counted from the end of the table), then the entries. Numbers are little-endian.
 */
public final class ImageLoader
{
    private ImageLoader()
    {
    }

    public static byte readByte(InputStream stream)
        throws IOException
    {
        stream.read(byteBuf);
        return byteBuf[0];
    }

    public static short readShort(InputStream stream)
        throws IOException
    {
        stream.read(shortBuf);
        return (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
    }

    // Little-endian read; the most significant byte keeps its sign.
    private static int readSignedInt(byte data[], int offset, int length)
    {
        int value = 0;
        for(int n = length - 1; n >= 0; n--)
            if(n == length - 1)
                value |= data[n + offset];
            else
                value = value << 8 | data[n + offset] & 0xff;

        return value;
    }

    public static Image loadImage(String file, int index)
    {
        byte data[] = readEntry(file, index);
        Image image = Image.createImage(data, 0, data.length);
        System.gc();
        return image;
    }

    // The entry is UTF-16LE text whose first unit is skipped.
    public static String loadString(String file, int index)
    {
        byte data[] = readEntry(file, index);
        char chars[] = new char[data.length / 2 - 1];
        for(int n = 1; n < data.length / 2; n++)
            chars[n - 1] = (char)readSignedInt(data, n << 1, 2);
        String text = new String(chars);
        System.gc();
        return text;
    }

    // Header: 2-byte value, four 1-byte values, 2-byte text length in bytes, then UTF-16LE characters.
    public static String loadText(String file, int index, int header[])
    {
        byte data[] = readEntry(file, index);
        String text = null;
        if(data != null)
        {
            header[0] = readSignedInt(data, 0, 2);
            header[1] = readSignedInt(data, 2, 1);
            header[2] = readSignedInt(data, 3, 1);
            header[3] = readSignedInt(data, 4, 1);
            header[4] = readSignedInt(data, 5, 1);
            int byteLength = readSignedInt(data, 6, 2);
            char chars[] = new char[byteLength / 2];
            for(int n = 0; n < chars.length; n++)
            {
                chars[n] = (char)readSignedInt(data, (n << 1) + 8, 2);
            }

            text = new String(chars);
            System.gc();
        }
        return text;
    }

    public static InputStream openResource(String file)
    {
        return ImageLoader.class.getResourceAsStream(file);
    }

    // Opens the packed resource positioned at the start of entry index.
    public static InputStream openEntry(String file, int index)
    {
        int offset = 0;
        int count = 0;
        InputStream stream = null;
        try
        {
            stream = openResource(file);
            stream.read(intBuf);
            count = readSignedInt(intBuf, 0, 4);
            for(int entry = 0; entry < count; entry++)
            {
                stream.read(intBuf);
                if(entry == index)
                    offset = readSignedInt(intBuf, 0, 4);
            }
            stream.skip(offset);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            stream = null;
        }
        return stream;
    }

    // Entry length is the distance to the next entry's offset, or to the end for the last entry.
    public static byte[] readEntry(String file, int index)
    {
        byte data[] = null;
        int offset = 0;
        int length = -1;
        int count = 0;
        InputStream stream = null;
        try
        {
            stream = openResource(file);

            stream.read(intBuf);
            count = readSignedInt(intBuf, 0, 4);
            for(int entry = 0; entry < count; entry++)
            {
                stream.read(intBuf);
                if(entry == index)
                {
                    offset = readSignedInt(intBuf, 0, 4);
                    continue;
                }
                if(entry == index + 1)
                {
                    int next = readSignedInt(intBuf, 0, 4);
                    length = next - offset;
                }
            }

            stream.skip(offset);
            if(length < 0)
            {
                // The last entry runs to the end of the file.
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                int c;
                while((c = stream.read()) >= 0)
                    out.write(c);
                data = out.toByteArray();
            }
            else
            {
                data = new byte[length];
                int n = 0;
                while(n < length)
                    n += stream.read(data, n, length - n);
            }
            stream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            data = null;
        }
        return data;
    }

    private static byte byteBuf[] = new byte[1];
    private static byte shortBuf[] = new byte[2];
    private static byte intBuf[] = new byte[4];
}
