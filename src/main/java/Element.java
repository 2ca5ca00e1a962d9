import java.io.DataInput;
import java.io.IOException;

/**
 * Ordered by getOffset, then by getType. equals and hashCode agree with that order.
 */
public abstract class Element {

  public abstract byte getType();

	protected abstract int getOffset();


	public int hashCode() { 
		return getOffset();
	}

	/**
	 * The argument must be an Element, or the cast throws.
	 */
	public int compareTo(Object ob) {
		int result = getOffset() - ((Element) ob).getOffset();
		if (result != 0) {
			return result;
		}		
    return getType() - ((Element) ob).getType();
	}

	public boolean equals(Object ob) {
		return ((ob instanceof Element) && (getOffset() == ((Element) ob).getOffset()) && (getType() == ((
   Element) ob).getType()));
	}

	/**
	 * Receives the offset of the previous element and returns the one the next element adds to.
	 */
	public abstract int read(DataInput inputStream,
                                           int previousOffset) throws
			IOException;

}
