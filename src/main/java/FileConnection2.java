import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface FileConnection2 {
    public boolean exists();

    public OutputStream openOutputStream(long offset);

    public InputStream openInputStream();

    public String getName();

    public long fileSize();

    public boolean isDirectory();

    public void close();

    /** Lists the entries in a directory. Each name is relative to the directory path. */
    public Enumeration list(String pattern);
}
