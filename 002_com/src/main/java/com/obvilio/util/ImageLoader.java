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

    public static byte readByte(InputStream inputstream)
        throws IOException
    {
        inputstream.read(byteBuf);
        return byteBuf[0];
    }

    public static short readShort(InputStream inputstream)
        throws IOException
    {
        inputstream.read(shortBuf);
        return (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
    }

    // Little-endian read; the most significant byte keeps its sign.
    private static int readSignedInt(byte abyte0[], int i, int j)
    {
        int k = 0;
        for(int l = j - 1; l >= 0; l--)
            if(l == j - 1)
                k |= abyte0[l + i];
            else
                k = k << 8 | abyte0[l + i] & 0xff;

        return k;
    }

    public static Image loadImage(String s, int i)
    {
        byte abyte0[] = readEntry(s, i);
        Image image1 = Image.createImage(abyte0, 0, abyte0.length);
        System.gc();
        return image1;
    }

    // The entry is UTF-16LE text whose first unit is skipped.
    public static String loadString(String s, int i)
    {
        byte abyte0[] = readEntry(s, i);
        char ac[] = new char[abyte0.length / 2 - 1];
        for(int k = 1; k < abyte0.length / 2; k++)
            ac[k - 1] = (char)readSignedInt(abyte0, k << 1, 2);
        String s1 = new String(ac);
        System.gc();
        return s1;
    }

    // Header: 2-byte value, four 1-byte values, 2-byte text length in bytes, then UTF-16LE characters.
    public static String loadText(String s, int i, int ai[])
    {
        byte abyte0[] = readEntry(s, i);
        String s1 = null;
        if(abyte0 != null)
        {
            ai[0] = readSignedInt(abyte0, 0, 2);
            ai[1] = readSignedInt(abyte0, 2, 1);
            ai[2] = readSignedInt(abyte0, 3, 1);
            ai[3] = readSignedInt(abyte0, 4, 1);
            ai[4] = readSignedInt(abyte0, 5, 1);
            int j = readSignedInt(abyte0, 6, 2);
            char ac[] = new char[j / 2];
            for(int k = 0; k < ac.length; k++)
            {
                ac[k] = (char)readSignedInt(abyte0, (k << 1) + 8, 2);
            }

            s1 = new String(ac);
            System.gc();
        }
        return s1;
    }

    public static InputStream openResource(String s)
    {
        return ImageLoader.class.getResourceAsStream(s);
    }

    // Opens the packed resource positioned at the start of entry i.
    public static InputStream openEntry(String s, int i)
    {
        int j = 0;
        int k = 0;
        InputStream inputstream1 = null;
        try
        {
            inputstream1 = openResource(s);
            inputstream1.read(intBuf);
            k = readSignedInt(intBuf, 0, 4);
            for(int l = 0; l < k; l++)
            {
                inputstream1.read(intBuf);
                if(l == i)
                    j = readSignedInt(intBuf, 0, 4);
            }
            inputstream1.skip(j);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            inputstream1 = null;
        }
        return inputstream1;
    }

    // Entry length is the distance to the next entry's offset, or to the end for the last entry.
    public static byte[] readEntry(String s, int i)
    {
        byte abyte0[] = null;
        int j = 0;
        int k = -1;
        int l = 0;
        InputStream inputstream = null;
        try
        {
            inputstream = openResource(s);

            inputstream.read(intBuf);
            l = readSignedInt(intBuf, 0, 4);
            for(int i1 = 0; i1 < l; i1++)
            {
                inputstream.read(intBuf);
                if(i1 == i)
                {
                    j = readSignedInt(intBuf, 0, 4);
                    continue;
                }
                if(i1 == i + 1)
                {
                    int j1 = readSignedInt(intBuf, 0, 4);
                    k = j1 - j;
                }
            }

            inputstream.skip(j);
            if(k < 0)
            {
                // The last entry runs to the end of the file.
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                int c;
                while((c = inputstream.read()) >= 0)
                    out.write(c);
                abyte0 = out.toByteArray();
            }
            else
            {
                abyte0 = new byte[k];
                int n = 0;
                while(n < k)
                    n += inputstream.read(abyte0, n, k - n);
            }
            inputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            abyte0 = null;
        }
        return abyte0;
    }

    private static byte byteBuf[] = new byte[1];
    private static byte shortBuf[] = new byte[2];
    private static byte intBuf[] = new byte[4];
}
