/**
 * CRC-32 (reflected, polynomial 0xEDB88320) over the bytes of the old file; the digest is the
 * 4-byte value, most significant byte first.
 */
public class ChecksumDigest implements DataBuffer {

	private static int[] table;

	private int crc;

	public ChecksumDigest() {
		if (table == null) {
			int[] t = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				t[n] = c;
			}
			table = t;
		}
		reset();
	}

	public void update(byte[] inputBuffer, int offset, int length) {
		int c = crc;
		for (int i = offset; i < offset + length; i++)
			c = table[(c ^ inputBuffer[i]) & 0xff] ^ (c >>> 8);
		crc = c;
	}

	public byte[] digest() {
		byte[] result = new byte[4];
		Utf8Codec.writeInt(~crc, result, 0);
		return result;
	}

	public void reset() {
		crc = 0xFFFFFFFF;
	}
}
