/*
 * Wraps a MIDP record store by name. The constructor opens or creates the store and pads it to the
 * wanted record count. Each read or write reopens the store and closes it around a single record,
 * and errors are printed rather than thrown.
 */
package storage.record;

import javax.microedition.rms.RecordStore;

/**
 * A record store with a fixed number of records, created on first use, each first holding four
 * zero bytes.
 */
public final class SaveStore {
    private String name;

    public SaveStore(String name, int count) {
        this.name = name;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // This only appends, so a store that already holds count or more records is left as it
            // is.
            while (rs.getNumRecords() < count) {
                rs.addRecord(new byte[4], 0, 4);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception: SaveStore open err: " + e);
        }
    }

    public final byte[] readRecord(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(this.name, true);
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            System.out.println("Exception: SaveStore read err: " + e);
            // A failed read yields the same four zero bytes that a new record starts with.
            return new byte[4];
        }
    }

    public final void writeRecord(byte[] data, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(this.name, true);
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("Exception: SaveStore write err: " + e);
        } finally {
            // Closing in finally keeps the store from staying open when setRecord throws.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    System.out.println("Exception: SaveStore close err: " + e);
                }
            }
        }
    }
}
