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

    public static byte readByte(InputStream inputstream)
        throws IOException
    {
        inputstream.read(byteBuf);
        return byteBuf[0];
    }

    // Little-endian 2-byte read: bytes 0x34 0x12 give 0x1234.
    public static short readInt(InputStream inputstream)
        throws IOException
    {
        inputstream.read(shortBuf);
        return (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
    }

    // Little-endian read; the most significant byte keeps its sign.
    public static int readSigned(byte abyte0[], int i, int j)
    {
        int k = 0;
        for(int l = j - 1; l >= 0; l--)
            if(l == j - 1)
                k |= abyte0[l + i];
            else
                k = k << 8 | abyte0[l + i] & 0xff;

        return k;
    }

    // Little-endian unsigned read: bytes 0xFF 0xFF give 65535.
    public static int readUnsigned(byte abyte0[], int i, int j)
    {
        int k = 0;
        for(int l = j - 1; l >= 0; l--)
            k = k << 8 | abyte0[l + i] & 0xff;

        return k;
    }

    public static Image readImage(String s, int i)
    {
        byte abyte0[] = readEntry(s, i);
        Image image1 = Image.createImage(abyte0, 0, abyte0.length);
        System.gc();
        return image1;
    }

    // Header: 2-byte line count, four 1-byte values, 2-byte text length in bytes, then UTF-16LE
    // characters.
    public static String readText(String s, int i, int ai[])
    {
        byte abyte0[] = readEntry(s, i);
        String s1 = null;
        if(abyte0 != null)
        {
            ai[0] = readSigned(abyte0, 0, 2);
            ai[1] = readSigned(abyte0, 2, 1);
            ai[2] = readSigned(abyte0, 3, 1);
            ai[3] = readSigned(abyte0, 4, 1);
            ai[4] = readSigned(abyte0, 5, 1);
            int j = readSigned(abyte0, 6, 2);
            char ac[] = new char[j / 2];
            for(int k = 0; k < ac.length; k++)
            {
                ac[k] = (char)readSigned(abyte0, (k << 1) + 8, 2);
            }

            s1 = new String(ac);
            System.gc();
        }
        return s1;
    }

    // Returns the stream positioned at entry i, or null on any failure.
    public static InputStream open(String s, int i)
    {
        int j = 0;
        int k = 0;
        InputStream inputstream1 = null;
        try
        {
            inputstream1 = ByteReader.class.getResourceAsStream(s);
            inputstream1.read(intBuf);
            k = readSigned(intBuf, 0, 4);
            for(int l = 0; l < k; l++)
            {
                inputstream1.read(intBuf);
                if(l == i)
                    j = readSigned(intBuf, 0, 4);
            }
            skip(inputstream1, j);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            inputstream1 = null;
        }
        return inputstream1;
    }

    // Entry length is the distance to the next entry's offset, so the last entry reads as empty.
    public static byte[] readEntry(String s, int i)
    {
        byte abyte0[] = null;
        int j = 0;
        int k = 0;
        int l = 0;
        InputStream inputstream = null;
        try
        {
            inputstream = ByteReader.class.getResourceAsStream(s);

            inputstream.read(intBuf);
            l = readSigned(intBuf, 0, 4);
            for(int i1 = 0; i1 < l; i1++)
            {
                inputstream.read(intBuf);
                if(i1 == i)
                {
                    j = readSigned(intBuf, 0, 4);
                    continue;
                }
                if(i1 == i + 1)
                {
                    int j1 = readSigned(intBuf, 0, 4);
                    k = j1 - j;
                }
            }

            skip(inputstream, j);
            abyte0 = new byte[k];
            for(int n = 0; n < k; n += inputstream.read(abyte0, n, k - n));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            abyte0 = null;
        }
        finally
        {
            if(inputstream != null)
            {
                try
                {
                    inputstream.close();
                }
                catch(IOException ioexception)
                {
                }
            }
        }
        return abyte0;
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
