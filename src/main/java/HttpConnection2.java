/*
 * Extends Refreshable with declarations for request properties, data streams, response code,
 * header fields and length.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface HttpConnection2 extends Refreshable {
    public void setRequestProperty(String name, String value) throws IOException;
    public DataOutputStream openDataOutputStream() throws IOException;
    public DataInputStream openDataInputStream() throws IOException;
    public int getResponseCode() throws IOException;
    public String getHeaderField(String name) throws IOException;
    public long getLength();
}
