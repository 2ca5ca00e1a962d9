/**
 * Byte supply that copies into arrays by position and reports progress.
 */
public interface ByteSource {

	int getLength();

	boolean readInto(byte[] b, int offset, int position);

	int getPosition();

	int[] getSegments();

	boolean hasMore();
}
