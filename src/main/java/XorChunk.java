import java.io.DataInput;
import java.io.IOException;

// Modifies data using a byte array
// TAG 0x01
public class XorChunk extends Element // chunk_xor
{
    public int offset = -1;
    public int sourceLength = -1;
    public int targetLength = -1;
    public byte[] data;

    // returns the chunk type
    public byte getType()
    {
        return 1;
    }

    // returns the target offset of this chunk
    public int getOffset()
    {
        return offset;
    }

    // the offset is decoded from the deltaOffset field
    // it is as well returned by this function
    public int read(DataInput stream, int previousOffset) throws IOException
    {
        // delta offset
        offset = stream.readInt()+previousOffset;

        // Both lengths are unsigned 16-bit values, 0 to 65535.
        sourceLength = stream.readUnsignedShort();
        targetLength = stream.readUnsignedShort();

        // data
        data = new byte[sourceLength > targetLength?sourceLength:targetLength];
        // Reads max(sourceLength, targetLength) bytes, e.g. 10 for lengths 10 and 4, so the next
        // chunk starts right after them.
        stream.readFully(data);

        return offset;
    }
}
