import java.io.DataInput;
import java.io.IOException;

// Modifies data using a value array
// TAG 0x04
public class DeltaChunk extends Element // chunk_delta
{
    public int[] offsets = null; // delta offsets
    public byte byteCount = 0; // number of bytes the value consists of
    public boolean unsigned;   // flag if value is unsigned
    public byte outputWidth = 0; // width of the patched value

    public boolean finalFlag; // set when flag bit 0x80 is clear
    public int addend = 0; // addend

    // returns the chunk type
    public byte getType()
    {
        return 4;
    }

    // returns a chunks target offset
    protected int getOffset()
    {
        // Targets live in offsets, so -1 keeps the patcher from copying input before this chunk.
        return -1;
    }

    // the offset is expected to be previousOffset + delta
    // it is as well returned by this function
    // (this only decodes the target offset for the first item in the array,
    // the rest depends on the previous value)
    public int read(DataInput stream, int previousOffset) throws IOException
    {
        // flags
        int flags = stream.readUnsignedByte();

        // parse value flags
        byteCount = (byte)(flags & 0x07);
        unsigned = (flags & 0x08) == 0;
        outputWidth = (byte)((flags & 0x70) >> 4);
        finalFlag = (flags & 0x80) == 0;

        // addend
        addend = stream.readInt();

        // count
        short count = stream.readShort();

        // The count is a signed short; zero or negative is rejected, so offsets[0] always exists.
        if(count < 1)
            throw new IOException();

        // decode offsets
        // delta offsets
        offsets = new int[count];
        // Each offset adds to the previous one: base 100 with deltas 4 and 8 gives 104 and 112.
        offsets[0] = stream.readInt() + previousOffset;

        for(int i = 1; i < count; i++)
            offsets[i] = stream.readInt() + offsets[i-1];

        return offsets[0];
    }

    // constructor
    public DeltaChunk()
    {}
}
