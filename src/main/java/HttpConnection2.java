import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface HttpConnection2 extends Refreshable {
    public void setRequestProperty(String name, String value);
    public DataOutputStream openDataOutputStream();
    public DataInputStream openDataInputStream();
    public int getResponseCode();
    public String getHeaderField(String name);
    public long getContentLength();
}
