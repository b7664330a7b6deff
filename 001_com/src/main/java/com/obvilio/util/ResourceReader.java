/*
 * Reads packed resources made of a 4-byte entry count, a table of 4-byte little-endian offsets,
 * and the entry data. openStream returns a stream positioned at one entry, and readEntry copies
 * one entry into an array. loadImage and loadString decode such entries as an image or as a header
 * plus text. The stream-based reads share static buffers, so they must not run from several
 * threads at once.
 */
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

    public static byte readByte(InputStream stream)
        throws IOException
    {
        // The value comes back from the shared one-byte buffer.
        stream.read(byteBuf);
        return byteBuf[0];
    }

    public static short readShort(InputStream stream)
        throws IOException
    {
        stream.read(shortBuf);
        // Little-endian: bytes 0x34 0x12 give 0x1234, and the high byte keeps its sign.
        return (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
    }

    // Little-endian read; the most significant byte keeps its sign.
    public static int readSignedInt(byte data[], int offset, int length)
    {
        int value = 0;
        // Example: bytes 0xFF 0xFF with a length of 2 give -1, and bytes 0x34 0x12 give 0x1234.
        for(int n = length - 1; n >= 0; n--)
            if(n == length - 1)
                value |= data[n + offset];
            else
                value = value << 8 | data[n + offset] & 0xff;

        return value;
    }

    // Big-endian unsigned read.
    public static int readUnsignedInt(byte data[], int offset, int length)
    {
        int value = 0;
        // Each byte is masked before shifting, so none is sign-extended. For example, bytes 0x12
        // 0x34 give 0x1234.
        for(int n = 0; n < length; n++)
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

    // Header: 2-byte value, four 1-byte values, 2-byte text length in bytes, then UTF-16LE characters.
    public static String loadString(String file, int index, int header[])
    {
        byte data[] = readEntry(file, index);
        String text = null;
        if(data != null)
        {
            // header needs at least five slots.
            header[0] = readSignedInt(data, 0, 2);
            header[1] = readSignedInt(data, 2, 1);
            header[2] = readSignedInt(data, 3, 1);
            header[3] = readSignedInt(data, 4, 1);
            header[4] = readSignedInt(data, 5, 1);
            int byteLength = readSignedInt(data, 6, 2);
            // byteLength counts bytes, so halving it gives the character count. For example, 10
            // bytes make 5 characters read from offset 8 on.
            char chars[] = new char[byteLength / 2];
            for(int n = 0; n < chars.length; n++)
            {
                // Each character is two little-endian bytes at 8 + 2n; the cast to char drops any
                // sign carried by the high byte.
                chars[n] = (char)readSignedInt(data, (n << 1) + 8, 2);
            }

            text = new String(chars);
            System.gc();
        }
        return text;
    }

    // The resource starts with an entry count followed by one offset per entry.
    public static InputStream openStream(String file, int index)
    {
        int offset = 0;
        int count = 0;
        InputStream stream = null;
        // A missing resource or any read error ends in the catch, so the caller gets null instead
        // of a stream.
        try
        {
            stream = file.getClass().getResourceAsStream(file);
            stream.read(intBuf);
            count = readSignedInt(intBuf, 0, 4);
            // Every offset is read, even after the wanted one, so the stream ends up just past the
            // table. An index outside the range leaves offset at 0.
            for(int entry = 0; entry < count; entry++)
            {
                stream.read(intBuf);
                if(entry == index)
                    offset = readSignedInt(intBuf, 0, 4);
            }

            // The offset is counted from the end of the offset table, because the stream is
            // already past the table when it skips.
            stream.skip(offset);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            stream = null;
        }
        return stream;
    }

    // Entry length is the distance to the next entry's offset.
    public static byte[] readEntry(String file, int index)
    {
        byte data[] = null;
        int offset = 0;
        int length = 0;
        int count = 0;
        InputStream stream = null;
        try
        {
            stream = file.getClass().getResourceAsStream(file);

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
                // Example: offsets 0 and 120 make entry 0 120 bytes long. The last entry has no
                // following offset, so length stays 0 and the array is empty.
                if(entry == index + 1)
                {
                    int next = readSignedInt(intBuf, 0, 4);
                    length = next - offset;
                }
            }

            stream.skip(offset);
            data = new byte[length];
            int done = 0;
            // read may return fewer bytes than asked for, so the loop repeats until the entry is
            // full; if the stream ends early, the rest of the array stays zero.
            while(done < length)
            {
                int got = stream.read(data, done, length - done);
                if(got < 0)
                    break;
                done += got;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // Any failure yields null rather than a partly filled array.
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

    /**
     * These buffers are shared by every call, so each read overwrites the previous value.
     */
    private static byte byteBuf[] = new byte[1];
    private static byte shortBuf[] = new byte[2];
    private static byte intBuf[] = new byte[4];
    private static Random random = null;

    /**
     * Seeding with the current time gives the generator a different sequence on each run.
     */
    static
    {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }
}
