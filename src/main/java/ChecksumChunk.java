import java.io.DataInput;
import java.io.IOException;

// Contains Checksum data (length and bytes)
// TAG 0x00
public class ChecksumChunk extends Element // chunk_checksum
{
    /**
     * Expected number of bytes consumed from the previous version.
     */
    public int length = -1;
    public byte[] checksum;

    // returns the chunk type
    public byte getType()
    {
        return 0;
    }

    // returns the target offset of this chunk
    public int getOffset()
    {
        return -1;
    }

    // reads the expected length and checksum bytes
    // always returns 0
    public int read(DataInput stream, int previousOffset) throws IOException
    {
        // checksum length
        length = stream.readInt();

        // check sum bytes
        checksum = new byte[4];

        // Always four bytes; the patcher rejects a digest of any other length.
        stream.readFully(checksum);

        return 0;
    }
}
