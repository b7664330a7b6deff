package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the packed resource files: a little-endian int32 entry count, one int32 offset per entry
 * counted from the end of that table, then the entries.
 */
public final class ByteReader
{
    private ByteReader()
    {
    }

    public static byte readByte(InputStream stream)
        throws IOException
    {
        stream.read(byteBuf);
        return byteBuf[0];
    }

    // Little-endian 2-byte read: bytes 0x34 0x12 give 0x1234.
    public static short readShort(InputStream stream)
        throws IOException
    {
        stream.read(shortBuf);
        return (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
    }

    // Little-endian read; the most significant byte keeps its sign.
    public static int readSigned(byte data[], int offset, int length)
    {
        int value = 0;
        for(int n = length - 1; n >= 0; n--)
            if(n == length - 1)
                value |= data[n + offset];
            else
                value = value << 8 | data[n + offset] & 0xff;

        return value;
    }

    // Little-endian unsigned read: bytes 0xFF 0xFF give 65535.
    public static int readUnsigned(byte data[], int offset, int length)
    {
        int value = 0;
        for(int n = length - 1; n >= 0; n--)
            value = value << 8 | data[n + offset] & 0xff;

        return value;
    }

    public static Image readImage(String file, int index)
    {
        byte data[] = readEntry(file, index);
        Image image = Image.createImage(data, 0, data.length);
        System.gc();
        return image;
    }

    // Header: 2-byte line count, four 1-byte values, 2-byte text length in bytes, then UTF-16LE
    // characters.
    public static String readText(String file, int index, int header[])
    {
        byte data[] = readEntry(file, index);
        String text = null;
        if(data != null)
        {
            header[0] = readSigned(data, 0, 2);
            header[1] = readSigned(data, 2, 1);
            header[2] = readSigned(data, 3, 1);
            header[3] = readSigned(data, 4, 1);
            header[4] = readSigned(data, 5, 1);
            int byteLength = readSigned(data, 6, 2);
            char chars[] = new char[byteLength / 2];
            for(int n = 0; n < chars.length; n++)
            {
                chars[n] = (char)readSigned(data, (n << 1) + 8, 2);
            }

            text = new String(chars);
            System.gc();
        }
        return text;
    }

    // Returns the stream positioned at entry index, or null on any failure.
    public static InputStream open(String file, int index)
    {
        int offset = 0;
        int count = 0;
        InputStream stream = null;
        try
        {
            stream = ByteReader.class.getResourceAsStream(file);
            stream.read(intBuf);
            count = readSigned(intBuf, 0, 4);
            for(int entry = 0; entry < count; entry++)
            {
                stream.read(intBuf);
                if(entry == index)
                    offset = readSigned(intBuf, 0, 4);
            }
            skip(stream, offset);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            stream = null;
        }
        return stream;
    }

    // Entry length is the distance to the next entry's offset, so the last entry reads as empty.
    public static byte[] readEntry(String file, int index)
    {
        byte data[] = null;
        int offset = 0;
        int length = 0;
        int count = 0;
        InputStream stream = null;
        try
        {
            stream = ByteReader.class.getResourceAsStream(file);

            stream.read(intBuf);
            count = readSigned(intBuf, 0, 4);
            for(int entry = 0; entry < count; entry++)
            {
                stream.read(intBuf);
                if(entry == index)
                {
                    offset = readSigned(intBuf, 0, 4);
                    continue;
                }
                if(entry == index + 1)
                {
                    int next = readSigned(intBuf, 0, 4);
                    length = next - offset;
                }
            }

            skip(stream, offset);
            data = new byte[length];
            for(int n = 0; n < length; n += stream.read(data, n, length - n));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            data = null;
        }
        finally
        {
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(IOException ioexception)
                {
                }
            }
        }
        return data;
    }

    // A buffered stream may skip less than asked, so this skips until n bytes are passed.
    private static void skip(InputStream in, long n)
        throws IOException
    {
        while(n > 0)
            n -= in.skip(n);
    }

    private static byte byteBuf[] = new byte[1];
    private static byte shortBuf[] = new byte[2];
    private static byte intBuf[] = new byte[4];
}
