import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Where each entry of the resource blob lies: the blob is a short header length, the header (the
 * entry count), a reserved short, then per entry a 6-byte header (short id, int size) and the data.
 */
public class OffsetTable {
    private final int[] offsets;
    private final int[] sizes;

    public OffsetTable(byte[] blob) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
        int headerSize = in.readShort();
        int count = in.readShort();
        in.skipBytes(headerSize - 2);
        in.readShort();
        offsets = new int[count];
        sizes = new int[count];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            in.readShort();
            sizes[i] = in.readInt();
            offsets[i] = offset;
            offset += sizes[i];
            in.skipBytes(sizes[i]);
        }
    }

    /** The summed data sizes of the entries before this one. */
    public int offsetAt(int index) {
        return offsets[index];
    }

    public int sizeAt(int index) {
        return sizes[index];
    }
}
