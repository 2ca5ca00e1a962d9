import java.io.IOException;

public class FileEntry {
    protected String name;
    protected String path;

    public boolean exists() {
        FileConnection2 connection = null;

        try {
            connection = AppServices.fileSystem.openConnection(this.path, false, 1);
            return connection.exists();
        } catch (IOException e) {
            return false;
        } finally {
            DeviceBase.closeQuietly(connection);
        }
    }

    public FileEntry(String name, String path) {
        this.name = name;
        this.path = normalizePath(path);
    }

    public String getPath() {
        return this.path;
    }

    /** Whether this is the entry added under baseName. */
    public boolean matches(String baseName) {
        return this.name.equals(baseName);
    }

    public boolean isRoot() {
        return true;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Two null paths count as equal and a single null as unequal. Otherwise path2 is normalized
     * the same way as in the constructor before the exact comparison.
     */
    public boolean pathEquals(String path2) {
        if (this.path == null || path2 == null) {
            if (this.path != null || path2 != null) {
                return false;
            }
            return true;
        }
        return this.path.equals(normalizePath(path2));
    }

    private String normalizePath(String path) {
        if (!path.startsWith("file://")) {
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            path = new StringBuffer().append("file://").append(path).toString();
        }
        return path;
    }

    public boolean isDirectory() {
        FileConnection2 connection = null;

        try {
            connection = AppServices.fileSystem.openConnection(this.path, false, 2);
            return connection.isDirectory();
        } catch (IOException e) {
            return false;
        } finally {
            DeviceBase.closeQuietly(connection);
        }
    }
}
