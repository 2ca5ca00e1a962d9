import java.io.DataInput;
import java.io.IOException;

// Writes a value to the update file
// TAG 0x02
public class ValueChunk extends Element // chunk_value
{
    public int offset = -1;
    public byte byteCount = 0; // number of bytes the value consists of
    public boolean unsigned;   // flag if value is unsigned
    public byte outputWidth = 0; // width of the patched value

    public boolean finalFlag; // set when flag bit 0x80 is clear
    public int addend = 0; // addend

    // returns the chunk type
    public byte getType()
    {
        return 2;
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

        // flags
        int flags = stream.readUnsignedByte();

        // parse value flags
        byteCount = (byte)(flags & 0x07);
        // Bit 0x08 clear means unsigned; a set bit makes the patcher sign-extend.
        unsigned = (flags & 0x08) == 0;
        // Bits 4-6 give the width, 0 to 7; e.g. flags 0x24 yield byteCount 4, unsigned,
        // outputWidth 2 and finalFlag set.
        outputWidth = (byte)((flags & 0x70) >> 4);
        finalFlag = (flags & 0x80) == 0;

        // addend
        addend = stream.readInt();

        // The absolute offset becomes the base for the next chunk's delta.
        return offset;
    }

    // constructor with all properties
    public ValueChunk(int offset, byte byteCount, boolean unsigned, byte outputWidth, boolean finalFlag, int addend)
    {
        this.offset = offset;
        this.byteCount = byteCount;
        this.unsigned = unsigned;
        this.outputWidth = outputWidth;
        this.finalFlag = finalFlag;
        this.addend = addend;
    }

    public ValueChunk()
    {}
}
