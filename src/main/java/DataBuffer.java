/**
 * Byte sink written in slices given as array, offset and length.
 */
public interface DataBuffer {

	void write(byte[] inputBuffer, int offset, int length);
	
	byte[] toBytes();
	
	void clear();
		
}
