import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface FileConnection2 {
    public boolean exists();

    public OutputStream openOutputStream(long offset) throws IOException;

    public InputStream openInputStream() throws IOException;

    /** The full file URL. */
    public String getName();

    public long fileSize() throws IOException;

    public boolean isDirectory();

    public void close();

    /** Lists the entries in a directory. Each name is relative to the directory path. */
    public Enumeration list(String pattern) throws IOException;
}
