import java.io.IOException;

/**
 * Abstraction over the device's file system. Handles path resolution,
 * file I/O, and directory operations.
 */
public interface FileSystem {

    public void initialize();

    // File and directory operations
    
    public FileConnection2 openConnection(String path, boolean append, int mode) throws IOException;
    /** openConnection without a checked exception: null when the file cannot be opened. */
    public FileConnection2 open(String path, boolean create, int mode);
    public boolean exists(String path);
    public boolean contains(String path);
    public boolean isDirectory(String path);
    public long getSize(String path);
    public long getLastModified(String path);

    public byte[] readBytes(String path, int memLimit);

    public int writeBytes(byte[] content, String path, int memLimit);

    public boolean deleteFile(String path);

    public void sync();

    /** Re-enumerates the roots into the saved pages' root list. */
    public void refresh();

    /** Whether the save folder is chosen through a dialog. */
    public boolean isDialog();

    /** The configured save folder, or "". */
    public String getRootPath();

    /** The ids of the saved-page files in the save folder. */
    public int[] listIds();

    public FileEntry getRoot();
    public String resolve(FileEntry root, String resource);

    public String resolve(FileEntry root, int index);

    public String getSeparator();
    public int[] getRootTypes();

    public boolean isAvailable();
}
