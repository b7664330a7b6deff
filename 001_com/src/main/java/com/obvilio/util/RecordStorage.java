/*
 * Keeps a 32-byte buffer mirrored in the first record of a named record store. open loads that
 * record, or zeroes the buffer when the store is empty. writeInt edits bytes in memory, and save
 * writes the buffer back, adding a record if none exists. Each transfer opens and closes the
 * store, so nothing stays open between calls.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage
{

    public static RecordStorage open(String s, int i)
    {
        RecordStorage recordstorage = new RecordStorage();
        recordstorage.size = 32;
        recordstorage.data = new byte[32];
        recordstorage.storeName = s;
        recordstorage.transfer(0);
        return recordstorage;
    }

    public final void save()
    {
        transfer(1);
    }

    /**
     * Returns the signed little-endian 4-byte value at offset 10.
     */
    public final int readValue(int i, int j)
    {
        return ResourceReader.readSignedInt(data, 10, 4);
    }

    public final void writeInt(int i, int j, int k)
    {
        // Stores the low j bytes of k from offset i, lowest byte first. For example, k 0x1234 with
        // j 2 writes 0x34 and then 0x12.
        for(int l = 0; l < j; l++)
        {
            data[i + l] = (byte)k;
            k >>>= 8;
        }

    }
    
    // mode 0 loads the first record, mode 1 saves it, mode 2 clears the buffer first
    private void transfer(int i)
    {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try
        {
            if(i == 2) {
                clearData();
            }
            // Passing true creates the store the first time it is opened.
            recordstore = RecordStore.openRecordStore(storeName, true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            if(recordenumeration.hasNextElement())
            {
                int j = recordenumeration.nextRecordId();

                switch(i)
                {
                case 0: // '\0'
                    // The stored record replaces the buffer, so data takes the record's length
                    // while size stays 32.
                    data = recordstore.getRecord(j);
                    break;

                case 1: // '\001'
                    // Only the first size bytes go to the record.
                    recordstore.setRecord(j, data, 0, size);
                    break;
                }
            } else
            {
                switch(i)
                {
                default:
                    break;

                case 0: // '\0'
                    // Loading from an empty store leaves a zeroed buffer.
                    clearData();
                    break;

                case 1: // '\001'
                    recordstore.addRecord(data, 0, size);
                    break;
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            // The enumeration and the store are released in finally even when a read or write
            // fails; an error while closing is only printed.
            if(recordenumeration != null) {
                recordenumeration.destroy();
            }
            if(recordstore != null) {
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }
    
    private void clearData()
    {
        for(int i = 0; i < size; i++) {
            data[i] = 0;
        }
    }
    
    private String storeName;
    private byte data[];
    private int size;

    private RecordStorage()
    {
    }
}
