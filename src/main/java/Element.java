import java.io.DataInput;
import java.io.IOException;

/**
 * Ordered by sortKey, then by typeCode. equals and hashCode agree with that order.
 */
public abstract class Element {

  public abstract byte typeCode();

	protected abstract int sortKey();


	public int hashCode() { 
		return sortKey();
	}

	/**
	 * The argument must be an Element, or the cast throws.
	 */
	public int compareTo(Object ob) {
		int result = sortKey() - ((Element) ob).sortKey();
		if (result != 0) {
			return result;
		}		
    return typeCode() - ((Element) ob).typeCode();
	}

	public boolean equals(Object ob) {
		return ((ob instanceof Element) && (sortKey() == ((Element) ob).sortKey()) && (typeCode() == ((
   Element) ob).typeCode()));
	}

	/**
	 * Receives the shifter state from the previous element and returns it for the next.
	 */
	public abstract int read(DataInput inputStream,
                                           int shifter) throws
			IOException;

}
