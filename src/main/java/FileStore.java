/*
 * Declares record-store operations addressed by a store name: records by integer index, entries by
 * string key, removal by key or by type, and a BoundedInputStream over a keyed entry. All of them
 * except exists and clearStore may throw IOException.
 */
import java.io.IOException;

/**
 * Named stores of records: by id, by key, and as streams.
 */
public interface FileStore {
    byte[] readRecord(String store, int index) throws IOException;
    boolean exists(String store);
    void deleteStore(String name) throws IOException;
    int addRecord(String store, byte[] value) throws IOException;
    byte[] readFirstRecord(String store) throws IOException;
    void writeRecord(String store, int index, byte[] value) throws IOException;
    void clearStore(String store);
    boolean hasKey(String store, String key) throws IOException;
    void removeKey(String store, String key) throws IOException;
    void removeByType(String store, int type) throws IOException;
    /**
     * offset and len pick the slice of value handed over with the key.
     */
    void saveEntry(String store, String key, byte[] value, int offset, int len) throws IOException;
    byte[] readByKey(String store, String key) throws IOException;
    BoundedInputStream openStream(String store, String key) throws IOException;
}
