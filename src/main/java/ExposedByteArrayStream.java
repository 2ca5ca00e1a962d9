/*
 * ByteArrayOutputStream whose internal buffer and byte count are read and set directly, without
 * the copy that toByteArray makes.
 */
import java.io.ByteArrayOutputStream;

public class ExposedByteArrayStream extends ByteArrayOutputStream {

    ExposedByteArrayStream(int size) {
        super(size);
    }

    ExposedByteArrayStream() {}

    public byte[] getBuffer() {
        return buf;
    }

    void setCount(int value) {
        count = value;
    }

}
