/*
 * Builds a binary patch record by record, loads it into a RecordList and applies it with
 * ChunkPatcher to a fixed old byte string, checking the bytes that result. The patch ends with the
 * old length and a checksum passed in by the caller, so the same builder serves both the matching
 * and the refused case. Two more tests fix ChecksumDigest as CRC-32 and check that a patch cut off
 * after its two header bytes is refused on load.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PatchTest {

    /**
     * Sixteen bytes; its length and CRC close every patch built below.
     */
    private static final byte[] OLD = "0123456789abcdef".getBytes();

    /** XOR at 2 (2 bytes to 3), value at 10 (+1 on one byte), delta at 12 and 14 (+2), checksum. */
    private static byte[] patch(byte[] crc) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte('E');
        out.writeByte('P');
        out.writeByte(1);
        out.writeInt(2);
        out.writeShort(2);
        out.writeShort(3);
        out.write(new byte[] { 1, 1, 'X' });
        out.writeByte(2);
        out.writeInt(8);
        out.writeByte(0x11);
        out.writeInt(1);
        out.writeByte(4);
        out.writeByte(0x11);
        out.writeInt(2);
        out.writeShort(2);
        out.writeInt(2);
        out.writeInt(2);
        out.writeByte(0);
        out.writeInt(OLD.length);
        // The caller's four bytes are written as the checksum.
        out.write(crc);
        return bytes.toByteArray();
    }

    private static String apply(byte[] patch) throws IOException {
        RecordList list = new RecordList();
        list.load(new ByteArrayInputStream(patch));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ChunkPatcher.patch(new ByteArrayInputStream(OLD), result, list);
        return new String(result.toByteArray());
    }

    @Test
    public void patchTurnsOldFileIntoNew() throws IOException {
        ChecksumDigest crc = new ChecksumDigest();
        crc.update(OLD, 0, OLD.length);
        // The expected string is the result of the three edits described for patch, applied to
        // OLD.
        assertEquals("0132X456789bbedgf", apply(patch(crc.digest())));
    }

    @Test
    public void checksumIsCrc32() {
        ChecksumDigest crc = new ChecksumDigest();
        crc.update("123456789".getBytes(), 0, 9);
        // The standard CRC-32 check value for the ASCII text 123456789, written most significant
        // byte first.
        assertArrayEquals(new byte[] { (byte) 0xCB, (byte) 0xF4, 0x39, 0x26 }, crc.digest());
    }

    @Test(expected = IOException.class)
    public void wrongChecksumIsRefused() throws IOException {
        // Four zero bytes take the place of OLD's digest, and loading or applying the patch must
        // throw IOException.
        apply(patch(new byte[4]));
    }

    @Test(expected = IOException.class)
    public void patchWithoutChecksumIsRefused() throws IOException {
        // Only the two header bytes are given, with no checksum after them.
        new RecordList().load(new ByteArrayInputStream(new byte[] { 'E', 'P' }));
    }
}
