import java.io.IOException;

/**
 * Abstraction over the device's file system. Handles path resolution,
 * file I/O, and directory operations.
 */
public interface FileSystem {

    public void initialize();

    // File and directory operations
    
    public FileConnection2 openConnection(String path, boolean append, int mode) throws IOException;
    public boolean exists(String path);
    public boolean isDirectory(String path);
    public long getSize(String path);
    public long getLastModified(String path);

    public byte[] readFile(String path, int memLimit);

    public int writeFile(byte[] content, String path, int memLimit);

    public boolean deleteFile(String path);

    public void sync();

    public FileEntry getRoot();
    public String resolve(FileEntry root, String resource);

    public String getPathAt(FileEntry root, int index);

    public String getSeparator();
    public int[] getRootTypes();

    public boolean isAvailable();
}
