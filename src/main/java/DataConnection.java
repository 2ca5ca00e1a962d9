import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A connection providing data streams.
 */
public interface DataConnection extends Refreshable {
    
    /** Create DataOutputStream. */
    public DataOutputStream openDataOutputStream() throws IOException;
    
    /** Create DataInputStream. */
    public DataInputStream openDataInputStream() throws IOException;
    
}
