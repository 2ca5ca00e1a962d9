import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpConnectionImpl implements HttpConnection2 {
    private HttpConnection connection;

    public void setRequestProperty(String key, String value) throws IOException {
        connection.setRequestProperty(key, value);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public long getLength() {
        return connection.getLength();
    }

    /** A request to url with method; data, when not null, is sent as the body. */
    static HttpConnection2 open(String url, String data, String method) throws IOException {
        HttpConnectionImpl connection = new HttpConnectionImpl(url, method, true);
        if (data != null) {
            DataOutputStream out = connection.openDataOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    public HttpConnectionImpl(String url, String method, boolean timeouts) throws IOException {
        connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, timeouts);
        connection.setRequestMethod(method);
    }

    public void close() throws IOException {
        connection.close();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return connection.openDataOutputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return connection.openDataInputStream();
    }

    public String getHeaderField(String name) throws IOException {
        return connection.getHeaderField(name);
    }
}
