/*
 * Keeps one save blob in an RMS record store, always as record 1. The constructor opens the store,
 * creating it if absent, and seeds an empty store with one-byte records so that record 1 exists
 * before any read or write. readSave and writeSave each reopen the store, look for record ID 1 by
 * enumeration, and close it again. No store stays open between calls.
 */
package com.obvilio.game;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Wrapper around an RMS record store that keeps the game data in record 1.
 */
public final class SaveSlot {
	private String recordName;
	private int initialRecords;

	public SaveSlot(String name, int slot) {
		this.recordName = name;
		this.initialRecords = 1;

		RecordStore store = null;
		RecordEnumeration enum1 = null;
		try {
			// A new store hands out record IDs from 1, so the first record added here becomes
			// record 1.
			if (!(enum1 = (store = RecordStore.openRecordStore(this.recordName, true)).enumerateRecords(
					null, null, false)).hasNextElement()) {
				byte[] buffer = new byte[1];
				for (int i = 0; i < this.initialRecords; ++i) {
					store.addRecord(buffer, 0, buffer.length);
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			// Runs even when opening fails, and skips the enumeration and store that are still
			// null.
			release(enum1, store);
		}
	}

	/** Reads record 1 of the store; the slot argument is not used. */
	public final byte[] readSave(int slotId) {
		byte[] data = null;
		try {
			RecordStore store;
			// Opening with createIfNecessary false throws if the store is missing; the broad catch
			// then leaves the result null.
			RecordEnumeration enum1 = (store = RecordStore.openRecordStore(this.recordName, false))
					.enumerateRecords(null, null, false);
			while (enum1.hasNextElement()) {
				if (enum1.nextRecordId() == 1) {
					data = store.getRecord(1);
					break;
				}
			}
			enum1.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/** Writes the data to record 1 of the store; the slot argument is not used. */
	public final boolean writeSave(byte[] data, int slotId) {
		RecordStore store = null;
		RecordEnumeration enum1 = null;
		try {
			enum1 = (store = RecordStore.openRecordStore(this.recordName, false))
					.enumerateRecords(null, null, false);
			while (enum1.hasNextElement()) {
				if (enum1.nextRecordId() == 1) {
					// If record 1 is never found, nothing is written, yet the method still returns
					// true.
					store.setRecord(1, data, 0, data.length);
					break;
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
			// False only for RMS failures; a null data array throws past this catch, though the
			// finally block still releases the store.
			return false;
		} finally {
			release(enum1, store);
		}
		return true;
	}

	/**
	 * Destroys the enumeration before closing the store, and logs a close failure instead of
	 * rethrowing it.
	 */
	private static void release(RecordEnumeration enum1, RecordStore store) {
		if (enum1 != null) {
			enum1.destroy();
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
}
