/*
 * Writes bytes and big-endian primitives through a DataOutputStream. create(id, name) targets an
 * in-memory buffer that close saves to the record store under a group and name built from id and
 * name; create(OutputStream) writes straight to the given stream.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RecordOutputStream extends OutputStream {
    private ExposedByteArrayStream buffer;
    private DataOutputStream out;
    private String name;
    private int id;

    /**
     * The finally block clears every field even when saving throws, so a later write throws
     * NullPointerException.
     */
    public void close() throws IOException {
        try {
            String group = AppServices.buildPrefix(id);
            name = AppServices.buildName(id, name);
            AppServices.recordStore.saveEntry(group, name, buffer.getBuffer(), 0, buffer.size());
        } finally {
            DeviceBase.closeQuietly(out);
            out = null;
            buffer = null;
            name = null;
            id = 0;
        }
    }

    /**
     * Instances come only from the create factories.
     */
    private RecordOutputStream() {}

    public static RecordOutputStream create(int id, String name) {
        RecordOutputStream ros = new RecordOutputStream();
        ros.buffer = new ExposedByteArrayStream();
        ros.out = new DataOutputStream(ros.buffer);
        ros.name = name;
        ros.id = id;
        return ros;
    }

    public static RecordOutputStream create(OutputStream base) {
        RecordOutputStream ros = new RecordOutputStream();
        ros.buffer = new ExposedByteArrayStream();
        ros.out = new DataOutputStream(base);
        return ros;
    }

    public void write(int b) throws IOException { out.write(b); }
    public void write(byte[] b) throws IOException { out.write(b); }
    public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
    public void flush() throws IOException { out.flush(); }

    void writeByte(int value) throws IOException { out.writeByte(value); }
    void writeShort(int value) throws IOException { out.writeShort(value); }
    void writeInt(int value) throws IOException { out.writeInt(value); }
    void writeLong(long value) throws IOException { out.writeLong(value); }
}
