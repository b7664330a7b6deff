package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceReader
{
    private ResourceReader()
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
        // Little-endian: bytes 0x34 0x12 give 0x1234.
        return (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
    }

    // Little-endian read; the most significant byte keeps its sign.
    public static int readSignedInt(byte abyte0[], int i, int j)
    {
        int k = 0;
        // Example: bytes 0xFF 0xFF with j of 2 give -1, and bytes 0x34 0x12 give 0x1234.
        for(int l = j - 1; l >= 0; l--)
            if(l == j - 1)
                k |= abyte0[l + i];
            else
                k = k << 8 | abyte0[l + i] & 0xff;

        return k;
    }

    // Big-endian unsigned read.
    public static int readUnsignedInt(byte abyte0[], int i, int j)
    {
        int k = 0;
        // Example: bytes 0x12 0x34 give 0x1234. With four bytes and the top bit set, the int is
        // negative.
        for(int l = 0; l < j; l++)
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

    // Header: 2-byte value, four 1-byte values, 2-byte text length in bytes, then UTF-16LE characters.
    public static String loadString(String s, int i, int ai[])
    {
        byte abyte0[] = readEntry(s, i);
        String s1 = null;
        if(abyte0 != null)
        {
            // ai needs at least five slots.
            ai[0] = readSignedInt(abyte0, 0, 2);
            ai[1] = readSignedInt(abyte0, 2, 1);
            ai[2] = readSignedInt(abyte0, 3, 1);
            ai[3] = readSignedInt(abyte0, 4, 1);
            ai[4] = readSignedInt(abyte0, 5, 1);
            int j = readSignedInt(abyte0, 6, 2);
            // The length is in bytes. A length of 6 gives three characters from bytes 8 to 13, and
            // an odd length drops the last byte.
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

    // The resource starts with an entry count followed by one offset per entry.
    public static InputStream openStream(String s, int i)
    {
        int j = 0;
        int k = 0;
        InputStream inputstream1 = null;
        try
        {
            // The lookup goes through String's class, so paths need a leading '/' to avoid
            // resolving relative to java/lang.
            inputstream1 = s.getClass().getResourceAsStream(s);
            inputstream1.read(intBuf);
            k = readSignedInt(intBuf, 0, 4);
            for(int l = 0; l < k; l++)
            {
                inputstream1.read(intBuf);
                if(l == i)
                    j = readSignedInt(intBuf, 0, 4);
            }

            // Offsets count from the end of the table, 4 + 4 × count bytes into the resource,
            // since every offset is read first.
            inputstream1.skip(j);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // Any failure, including a missing resource, returns null.
            inputstream1 = null;
        }
        return inputstream1;
    }

    // Entry length is the distance to the next entry's offset.
    public static byte[] readEntry(String s, int i)
    {
        byte abyte0[] = null;
        int j = 0;
        int k = 0;
        int l = 0;
        InputStream inputstream = null;
        try
        {
            inputstream = s.getClass().getResourceAsStream(s);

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
                // Example: offsets 0 and 120 make entry 0 120 bytes long. The last entry has no
                // following offset, so k stays 0 and the array is empty.
                if(i1 == i + 1)
                {
                    int j1 = readSignedInt(intBuf, 0, 4);
                    k = j1 - j;
                }
            }

            inputstream.skip(j);
            abyte0 = new byte[k];
            int i2 = 0;
            while(i2 < k)
            {
                int j2 = inputstream.read(abyte0, i2, k - i2);
                if(j2 < 0)
                    break;
                i2 += j2;
            }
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

    /**
     * These buffers are shared by every call in the class.
     */
    private static byte byteBuf[] = new byte[1];
    private static byte shortBuf[] = new byte[2];
    private static byte intBuf[] = new byte[4];
    private static Random random = null;

    static
    {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }
}
