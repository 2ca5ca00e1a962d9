import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A connection providing data streams.
 */
public interface DataConnection extends Refreshable {
    
    /** Create DataOutputStream. */
    public DataOutputStream openOutput();
    
    /** Create DataInputStream. */
    public DataInputStream openInput();
    
}
