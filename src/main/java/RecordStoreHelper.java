/*
 * Implements FileStore on top of MIDP record stores, addressing data either by record ID or by a
 * string key held inside each record. Every method opens the named store, does its work and closes
 * it again in a finally block through closeStore, so no store handle lives past a call. Keyed
 * lookups scan every record linearly through findRecordId or findRecord. During a scan, any record
 * that AppServices.isValid rejects is deleted, so a read can also shrink the store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreHelper implements FileStore {

    /**
     * Opens without creating, so a missing store surfaces as a RecordStoreException rethrown as
     * IOException rather than as an empty result.
     */
    public byte[] readRecord(String store, int index) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            rs.getSizeAvailable();

            // An ID that does not exist also ends in an IOException through the catch below.
            return rs.getRecord(index);
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Opening with create set to false fails for a missing store, and any such failure is reported
     * as false.
     */
    public boolean exists(String store) {
        try {
            RecordStore s = RecordStore.openRecordStore(store, false);
            s.closeRecordStore();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteStore(String name) throws IOException {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception rse) {
            throw new IOException(rse.getMessage());
        }
    }

    /**
     * The store is created on first use, and the returned int is the ID the record store assigns
     * to the new record.
     */
    public int addRecord(String store, byte[] value) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);

            return rs.addRecord(value, 0, value.length);
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Record IDs in a record store start at 1, so this reads the record with the lowest possible
     * ID and fails if that record was deleted.
     */
    public byte[] readFirstRecord(String store) throws IOException {
        return readRecord(store, 1);
    }

    /**
     * Replaces the bytes of an existing record. The store is created if missing, but an unknown
     * index still fails with an IOException.
     */
    public void writeRecord(String store, int index, byte[] value) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            rs.setRecord(index, value, 0, value.length);
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Unlike deleteStore, every failure is swallowed, so calling this on a store that is already
     * gone is harmless.
     */
    public void clearStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Throwable t) {
            // may not exist
        }
    }

    public boolean hasKey(String store, String key) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            int id = findRecordId(rs, key);

            // findRecordId returns -1 when nothing matches, and record IDs are positive, so any
            // positive value means the key was found.
            return id > 0;
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    public void removeKey(String store, String key) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            int id = findRecordId(rs, key);

            // Only the first record whose key matches is removed.
            if (id > 0) {
                rs.deleteRecord(id);
            }
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Scans records in enumeration order and deletes at most one record whose parsed payload
     * equals type. Invalid records met before that match are deleted as well.
     */
    public void removeByType(String store, int type) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            // The count is read once before the loop, so the loop asks for exactly that many IDs
            // even when records are deleted during the scan.
            int count = records.numRecords();

            for (int i = 0; i < count; i++) {
                int id = records.nextRecordId();
                byte[] raw = rs.getRecord(id);
                if (!AppServices.isValid(raw)) {
                    rs.deleteRecord(id);
                    continue;
                }
                String entry = AppServices.payloadOf(raw, AppServices.lengthOf(raw));
                if (AppServices.parseId(entry) == type) {
                    rs.deleteRecord(id);
                    break;
                }
            }
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Updates the record in place when the key already exists and adds a new record otherwise, so
     * a key is not duplicated through this method. For example, saving the same key twice leaves
     * one record holding the second value.
     */
    public void saveEntry(String store, String key, byte[] value, int offset, int len) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            int id = findRecordId(rs, key);

            if (id > 0) {
                byte[] raw = AppServices.encode(key, value, offset, len);
                rs.setRecord(id, raw, 0, raw.length);
            } else {
                byte[] raw = AppServices.encode(key, value, offset, len);
                rs.addRecord(raw, 0, raw.length);
            }
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    public byte[] readByKey(String store, String key) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);

            return findRecord(rs, key);
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public BoundedInputStream openStream(String store, String key) throws IOException {
        RecordStore rs = null;
        BoundedInputStream stream = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            byte[] raw = findRecord(rs, key);

            if (raw != null) {
                int dataLen = AppServices.lengthOf(raw);
                byte[] data = new byte[dataLen];
                stream = new BoundedInputStream();

                // Copies the first lengthOf(raw) bytes of the record into a separate array, so the
                // returned stream stays readable after the store is closed below.
                System.arraycopy(raw, 0, data, 0, dataLen);
                stream.in = new DataInputStream(new ByteArrayInputStream(data));
                stream.limit = dataLen;
            }
        } catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        } finally {
            closeStore(rs);
        }

        return stream;
    }

    /**
     * Returns the ID of the first record whose payload string equals key, or -1. Invalid records
     * are deleted as they are passed.
     */
    private int findRecordId(RecordStore rs, String key) throws RecordStoreException {
        RecordEnumeration records = rs.enumerateRecords(null, null, false);
        int count = records.numRecords();

        for (int i = 0; i < count; i++) {
            int id = records.nextRecordId();
            byte[] raw = rs.getRecord(id);
            if (!AppServices.isValid(raw)) {
                rs.deleteRecord(id);
                continue;
            }
            String entry = AppServices.payloadOf(raw, AppServices.lengthOf(raw));

            if (entry.equals(key)) {
                return id;
            }
        }

        return -1;
    }

    /**
     * Walks the records in the same way as findRecordId but returns the matching record's raw
     * bytes, or null when no record matches.
     */
    private byte[] findRecord(RecordStore rs, String key) throws RecordStoreException {
        RecordEnumeration records = rs.enumerateRecords(null, null, false);
        int count = records.numRecords();

        for (int i = 0; i < count; i++) {
            int id = records.nextRecordId();
            byte[] raw = rs.getRecord(id);
            if (!AppServices.isValid(raw)) {
                rs.deleteRecord(id);
                continue;
            }
            String entry = AppServices.payloadOf(raw, AppServices.lengthOf(raw));

            if (entry.equals(key)) {
                return raw;
            }
        }

        return null;
    }

    /**
     * Failures on close are ignored, so a close error never hides the result or exception of the
     * calling method.
     */
    private void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
                // ignore
            }
        }
    }
}
