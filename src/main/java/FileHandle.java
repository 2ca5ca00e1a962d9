import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

public class FileHandle implements FileConnection2 {
    FileConnection connection;

    public long fileSize() throws IOException {
        return connection.fileSize();
    }

    FileHandle(FileConnection connection) {
        this.connection = connection;
    }

    public Enumeration list(String filter) throws IOException {
        return connection.list(filter, false);
    }

    public OutputStream openOutputStream(long offset) throws IOException {
        return connection.openOutputStream(offset);
    }

    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public String getName() {
        return connection.getURL();
    }

    public void close() {
        DeviceBase.closeQuietly(connection);
    }

    public boolean exists() {
        return connection.exists();
    }

    public boolean isDirectory() {
        return connection.isDirectory();
    }
}
