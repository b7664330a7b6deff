package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One record of SIZE bytes in a RecordStore. Values are little-endian at byte positions:
 * writeInt/readInt/readValue address the whole record, writeSlot puts the slot bytes from
 * position slotStart on, readAt/writeAt address their own region from AT_BASE, and position
 * MARK holds the save marker (0 none, 2 saved) that flush sets.
 */
public final class SaveStore
{
    private static final int SIZE = 96;
    private static final int AT_BASE = 40;
    private static final int MARK = 81;

    /**
     * Loads the first stored record; with none stored, the buffer stays zeroed. slotStart is the
     * first position after the header values, where writeSlot begins.
     */
    public static SaveStore open(String s, int slotStart)
    {
        SaveStore store = new SaveStore();
        store.data = new byte[SIZE];
        store.storeName = s;
        store.slotStart = slotStart;
        store.transfer(0);
        return store;
    }

    // Unsigned read of j bytes at i.
    public final int readValue(int i, int j)
    {
        int k = 0;
        for(int l = j - 1; l >= 0; l--)
            k = k << 8 | data[i + l] & 0xff;
        return k;
    }

    // Signed read of j bytes at i: byte 0xFF reads as -1.
    public final int readInt(int i, int j)
    {
        int k = 0;
        for(int l = j - 1; l >= 0; l--)
            if(l == j - 1)
                k |= data[i + l];
            else
                k = k << 8 | data[i + l] & 0xff;
        return k;
    }

    public final int readAt(int i, int j)
    {
        return readInt(AT_BASE + i, j);
    }

    public final void writeInt(int i, int j, int k)
    {
        for(int l = 0; l < j; l++)
        {
            data[i + l] = (byte)k;
            k >>>= 8;
        }
    }

    public final void writeAt(int i, int j, int k)
    {
        writeInt(AT_BASE + i, j, k);
    }

    public final void writeSlot(byte[] slot)
    {
        System.arraycopy(slot, 0, data, slotStart, slot.length);
    }

    public final void readSlot(byte[] slot)
    {
        System.arraycopy(data, slotStart, slot, 0, slot.length);
    }

    // Clears every value, the marker included, and stores the empty record.
    public final void reset()
    {
        for(int i = 0; i < SIZE; i++)
            data[i] = 0;
        transfer(1);
    }

    // Stores the record.
    public final void close()
    {
        transfer(1);
    }

    // Marks the record as a complete save and stores it.
    public final void flush()
    {
        data[MARK] = 2;
        transfer(1);
    }

    // mode 0 loads the first record, mode 1 saves it
    private void transfer(int i)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordenumeration = null;
            try
            {
                recordenumeration = recordstore.enumerateRecords(null, null, false);
                if(recordenumeration.hasNextElement())
                {
                    int j = recordenumeration.nextRecordId();
                    if(i == 0)
                    {
                        byte[] stored = recordstore.getRecord(j);
                        System.arraycopy(stored, 0, data, 0, Math.min(stored.length, SIZE));
                    }
                    else
                        recordstore.setRecord(j, data, 0, SIZE);
                }
                else if(i == 1)
                    recordstore.addRecord(data, 0, SIZE);
            }
            finally
            {
                if(recordenumeration != null)
                    recordenumeration.destroy();
                recordstore.closeRecordStore();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private String storeName;
    private byte data[];
    private int slotStart;

    private SaveStore()
    {
    }
}
