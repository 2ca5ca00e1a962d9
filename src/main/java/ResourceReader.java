/*
 * An InputStream whose read blocks until a callback target fills or finishes the caller's buffer.
 * read stores the target array, offset and length in fields, calls the attached CallbackTarget's
 * process with this reader, and waits in one-second steps until complete nulls data and reports a
 * length, or fail or cancel ends the stream. Readers also form a singly linked list through next,
 * and share the tables and state arrays passed to the constructor, of which retry rewrites
 * entries.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Input stream whose data is supplied by a callback target.
 */
class ResourceReader extends InputStream {
    /**
     * Set by setCallback and dropped by release or retry; while null, read keeps waiting without
     * calling process.
     */
    private CallbackTarget      callback;
    /**
     * Set only by fail; once set, read returns -1 if cancel has also run, otherwise it throws an
     * IOException.
     */
    private boolean             closed;
    private int                 errorCode;
    private boolean             finished;
    /**
     * Taken out of tables[0x09] by the constructor and handed out by takeAttributes.
     */
    private Hashtable           attributes;
    private Object[]            tables;
    private int[]               state;
    private int                 hashValue;
    private boolean             prefetched;
    private int                 recordSize;
    private byte                version;
    private byte                subtype;
    private String              name;
    /**
     * Non-null while a read is pending; complete sets it to null, which is the signal read waits
     * for.
     */
    private byte[]             data;
    private int                 length;
    private int                 offset;
    private int                 position;
    private ResourceReader next;
    private byte[]             singleByte = new byte[1];
    private int                 skipped;
    private int                 retryCount = 0;
    private int                 statusCode;
    private long                startTime;
    
    void clearTables() {
        tables = null;
        state = null;
    }
    
    void addSkipped(int count) {
        skipped += count;
    }
    
    void release() {
        callback = null;
    }
    
    /**
     * Moves the table in tables[0x09] into this reader and nulls the slot, so a second reader
     * built from the same array gets null attributes. It also clears state[0x2E], the slot read by
     * isFlagSet and written by setFlag.
     */
    ResourceReader(Object[] tables, int[] state, int hash) {
        this.tables = tables;
        this.state = state;
        this.hashValue = hash;
        state[0x2E] = 0x00000000;
        attributes = (Hashtable)tables[0x09];
        tables[0x09] = null;
        prefetched = false;
    }
    
    ResourceReader(Object[] tables, int[] state, int hash, int size, byte version, byte type, String name) {
        this(tables, state, hash);
        this.prefetched = true;
        this.recordSize = size;
        this.version = version;
        this.subtype = type;
        this.name = name;
    }
    
    int getOffset() {
        return offset;
    }
    
    public boolean isPrefetched() {
        return prefetched;
    }
    
    public boolean isClosed() {
        return closed;
    }
    
    public void close() {
        CallbackTarget.release(this, false);
    }
    
    int getLength() {
        return length;
    }
    
    public int getRecordSize() {
        return recordSize;
    }
    
    public byte getVersion() {
        return version;
    }
    
    public byte getSubtype() {
        return subtype;
    }
    
    public String getName() {
        return name;
    }
    
    public int read() throws IOException {
        // Masks the byte to 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
        return (read(singleByte, 0, 1) < 0 ? -1 : (singleByte[0] & 255));
    }
    
    int getStatusCode() {
        return statusCode;
    }
    
    /**
     * Allows at most three retries: the fourth call returns false with nothing changed. Only the
     * first retry copies tables[0x35] into tables[0x5A], so that slot keeps the value from before
     * any retry while later retries overwrite only tables[0x35]. The callback is dropped and
     * state[0x2E] cleared so the next read starts afresh.
     */
    boolean retry(String url) {
        if (retryCount >= 3) {
            return false;
        }
        retryCount++;
        hashValue = Urls.hash(url, null);
        release();
        if (retryCount == 1) {
            tables[0x5A] = tables[0x35];
        }
        tables[0x35] = url;
        state[0x2E] = 0x00000000;
        return true;
    }
    
    int getHashValue() {
        return hashValue;
    }
    
    ResourceReader getNext() {
        return next;
    }
    
    CallbackTarget getCallback() {
        return callback;
    }
    
    void setCallback(CallbackTarget callback, int code) {
        this.callback = callback;
        this.statusCode = code;
    }
    
    void setNext(ResourceReader next) {
        this.next = next;
    }
    
    /**
     * Returns the new list head. Removing the head detaches it and returns its successor;
     * otherwise the reader is unlinked and this is returned, and a reader not in the list leaves
     * it unchanged.
     */
    ResourceReader remove(ResourceReader reader) {
        if (reader == this) {
            ResourceReader next = this.next;
            this.next = null;
            return next;
        }
        for (ResourceReader next = this; next.next != null; next = next.next) {
            if (next.next == reader) {
                next.next = reader.next;
                reader.next = null;
                break;
            }
        }
        return this;
    }
    
    Object[] getTables() {
        return tables;
    }
    
    int[] getFlags() {
        return state;
    }
    
    /**
     * With remove set, later calls return null, so only one caller gets the table.
     */
    Hashtable takeAttributes(boolean remove) {
        Hashtable attributes = this.attributes;
        if (remove) {
            this.attributes = null;
        } 
        return attributes;
    }
    
    byte[] getBuffer() {
        return data;
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        this.offset = off;
        this.length = len;
        this.data = b;
        DeviceBase.notifyWaiters(this);
        while (true) {
            if (closed) {
                if (finished) {
                    return -1;
                }
                throw new IOException();
            } 
            CallbackTarget cb = callback;
            if (cb != null) {
                cb.process(this);
            }
            // A completed read of zero bytes is started again, since returning 0 from a read would
            // not report progress or end of stream.
            if (data == null) {
                if (length == 0) {
                    return read(b, off, len);
                }
                return length;
            } 
            DeviceBase.waitFor(this, 1000);
        }
    }
    
    /**
     * Synchronized so notifyAll can wake a reader waiting on this object; setting data to null is
     * what ends the loop in read.
     */
    synchronized void complete(int length) {
        this.length = length;
        this.data = null;
        notifyAll();
    }
    
    /**
     * Sets closed without finished, so a blocked read throws rather than returning -1.
     */
    void fail(int error) {
        this.closed = true;
        this.errorCode = error;
        DeviceBase.notifyWaiters(this);
    }
    
    boolean isTableNull() {
        return tables == null;
    }
    
    boolean isFlagSet() {
        return state[0x2E] != 0;
    }
    
    void setFlag() {
        state[0x2E] = 0x00000001;
    }
    
    /**
     * Sets only finished, so read ends with -1 once fail has also closed the stream.
     */
    void cancel() {
        this.finished = true;
        DeviceBase.notifyWaiters(this);
    }
    
    void setPosition(int position) {
        this.position = position;
    }
    
    int getPosition() {
        return position;
    }
    
    public int getError() {
        return errorCode;
    }
    
    public int getSkippedCount() {
        return skipped;
    }
    
    public boolean isCallbackPrefetched() {
        if (callback == null) {
            return false;
        }
        return callback.isPrefetched();
    }
    
    void markStart() {
        startTime = System.currentTimeMillis();
    }
    
    public int getElapsed() {
        return (int)(System.currentTimeMillis() - startTime);
    }
    
    public boolean isLoaderFinished() {
        return callback.isClosed();
    }
    
    Layout getLayout() {
        return callback.getLayout();
    }
}
