/*
 * Keeps a 32-byte buffer mirrored in the first record of a named RMS record store. open loads that
 * record into data, or zeroes the buffer when the store has none; readInt and writeInt work on the
 * buffer; save writes it back, replacing the first record or adding one. Each sync opens and
 * closes the store, so no handle is held between calls.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 数据记录缓存。
 *
 */
public final class RecordBuffer {

    /**
     * Number of bytes saved and cleared; after a load, data has whatever length the stored record
     * has.
     */
    private int size;
    private byte[] data;
    private String storeName;

    /**
     * 默认长度数据缓冲区·
     */
    public static RecordBuffer open(String name, int number) {
        RecordBuffer r = new RecordBuffer();
        r.size = 32; // default length
        r.data = new byte[32];
        r.storeName = name;
        r.sync(0);
        return r;
    }

    /**
     * 保存数据缓存。
     */
    public final void save() {
        sync(1);
    }

    public final int readInt(int start, int length) {
        return ByteReader.readSigned(data, start, length);
    }

    /**
     * The low byte is written first: 0x1234 with length 2 gives data[start] = 0x34 and data[start
     * + 1] = 0x12.
     */
    public final void writeInt(int start, int length, int val) {
        for (int i = 0; i < length; i++) {
            data[start + i] = (byte) val;
            val >>>= 8;
        }
    }

    /**
     * opt 0 loads, 1 saves and 2 resets; any other value only opens and closes the store.
     */
    private void sync(int opt) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            // A reset clears the buffer before the store is opened; when a record already exists
            // it is left unchanged until the next save.
            if (opt == 2) {
                clearData();
            }
            rs = RecordStore.openRecordStore(storeName, true);
            re = rs.enumerateRecords(null, null, false);
            // Only the first record returned by the enumeration is ever read or written.
            if (re.hasNextElement()) {
                int index = re.nextRecordId();

                switch (opt) {
                case 0: // load
                    data = rs.getRecord(index);
                    break;
                case 1: // save
                    // Writes the first size bytes of data over that record.
                    rs.setRecord(index, data, 0, size);
                    break;
                case 2: // reset
                    break;
                }
            } else {
                switch (opt) {
                case 0: // load
                case 2: // reset
                    clearData();
                    break;
                case 1: // save
                    rs.addRecord(data, 0, size);
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed; the finally block still destroys the
            // enumeration and closes the store.
            e.printStackTrace();
        } finally {
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void clearData() {
        // Zeroes only the first size bytes, whatever length data has.
        for (int i = 0; i < size; i++) {
            data[i] = 0;
        }
    }

    // prevent from outside instance.
    private RecordBuffer() {
    }
}
