/**
 * Accepts byte ranges through update, returns a byte array from digest, and offers reset.
 */
public interface DataBuffer {

	void update(byte[] inputBuffer, int offset, int length);
	
	byte[] digest();
	
	void reset();
		
}
