import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public class TcpSocket implements DataConnection {
    private SocketConnection connection;

    public TcpSocket(String url, boolean mode) throws IOException {
        connection = (SocketConnection) Connector.open(url,
                Connector.READ_WRITE, mode);
        connection.setSocketOption((byte) 1, 0);
    }

    public void close() throws IOException {
        ((Connection) connection).close();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return ((OutputConnection) connection).openDataOutputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return ((InputConnection) connection).openDataInputStream();
    }
}
