/*
 * Reads the single save slot from the record store with the fixed name, opening and closing the
 * store on each call. Both methods open with creation enabled, so a query can create an empty
 * store. Any error becomes 0 or null rather than an exception.
 */
package com.obvilio.resource;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
    public final int getRecordCount() {
        try {
            RecordStore saveRec = RecordStore.openRecordStore("jianghuwai", true);
            int count = saveRec.getNumRecords();
            saveRec.closeRecordStore();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the first record from an enumeration with no filter and no sorting, or null when the
     * store is empty.
     */
    public final byte[] readRecord() {
        try {
            RecordStore saveRec = RecordStore.openRecordStore("jianghuwai", true);
            RecordEnumeration enumeration = saveRec.enumerateRecords(null, null, false);
            byte[] record = null;
            if (enumeration.hasNextElement()) {
                record = enumeration.nextRecord();
            }
            enumeration.destroy();
            saveRec.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }
}
