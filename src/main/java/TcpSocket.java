import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class TcpSocket implements DataConnection {
    private SocketConnection connection;

    public TcpSocket(String url, boolean timeouts) throws IOException {
        connection = (SocketConnection) Connector.open(url,
                Connector.READ_WRITE, timeouts);
        connection.setSocketOption(SocketConnection.LINGER, 0);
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
}
