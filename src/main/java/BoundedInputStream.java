/*
 * Caps reads from a DataInputStream at limit bytes, counting consumed bytes in position and
 * returning -1 instead of reading past the cap. open(int) seeks a loaded byte blob to one entry
 * found through the offset table, open(int, String) asks the record store for a named entry, and
 * wrap bounds any stream from its current point.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends InputStream {
    public DataInputStream in;
    public int position;
    public int limit;

    public int read(byte[] b, int off, int len) throws IOException {
        if(position == limit && len > 0) return -1;
        // The request is clamped to the bytes left, so a read never crosses the limit.
        int n = in.read(b, off, Math.min(len, limit - position));
        if(n > 0) position += n;
        return n;
    }

    public int read() throws IOException {
        if(position >= limit) return -1;
        int b = in.read();
        if(b < 0) return -1;
        position++;
        return b;
    }

    /**
     * The value is signed, so a stored 0xFF also returns -1, the same as the limit case; the wider
     * reads behave alike.
     */
    public int readByte() throws IOException {
        if(position == limit) return -1;
        position++;
        return in.readByte();
    }

    public int readInt() throws IOException {
        if(position + 4 > limit) return -1;
        position += 4;
        return in.readInt();
    }

    public static BoundedInputStream open(int packed) throws IOException {
        BoundedInputStream stream = new BoundedInputStream();
        // Only the low 15 bits select the entry: packed 0x8005 opens entry 5.
        int index = packed & 32767;
        stream.in = new DataInputStream(new ByteArrayInputStream(AppServices.loadBytes()));
        OffsetTable offsets = AppServices.getOffsetTable();
        short headerSize = stream.in.readShort();
        DeviceBase.skip(stream.in, headerSize);
        stream.in.readShort();
        int baseSkip = index * 6 + 6;
        int offset = offsets.offsetAt(index);
        stream.limit = offsets.sizeAt(index);
        // After the header and a second discarded short, the skip is the table offset plus
        // index*6+6, e.g. 118 bytes for offset 100 and index 2.
        DeviceBase.skip(stream.in, offset + baseSkip);
        return stream;
    }

    public static BoundedInputStream open(int bucket, String name) throws IOException {
        String group = AppServices.buildPrefix(bucket);
        String key = AppServices.buildName(bucket, name);
        return AppServices.recordStore.openStream(group, key);
    }

    public static BoundedInputStream wrap(InputStream src, int limit) {
        BoundedInputStream stream = new BoundedInputStream();
        stream.in = new DataInputStream(src);
        stream.limit = limit;
        return stream;
    }

    public int getLimit() { return limit; }

    public int readShort() throws IOException {
        if(position + 2 > limit) return -1;
        position += 2;
        return in.readShort();
    }

    public long readLong() throws IOException {
        if(position + 8 > limit) return -1L;
        position += 8;
        return in.readLong();
    }

    public int skip(int n) throws IOException {
        int toSkip = Math.min(n, limit - position);
        DeviceBase.skip(in, toSkip);
        position += toSkip;
        return toSkip;
    }

    /**
     * Reads after close throw NullPointerException because in is cleared.
     */
    public void close() {
        DeviceBase.closeQuietly(in);
        in = null;
    }
}
