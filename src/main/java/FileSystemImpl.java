/*
 * Implements FileSystem on the JSR-75 FileConnection API. Each path is mapped by
 * SavedPagesManager.toFileUrl to a file URL, opened for one operation and closed again before the
 * method returns. openConnection is the core opener and can create a missing file and its parent
 * folder. open, exists, isDirectory, getSize and the byte helpers wrap it and turn failures into
 * null, false, -1 or a result code. refresh, listIds and getRoot read and fill the entry list held
 * by AppServices.savedPages.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The FileSystem over the host's JSR-75 FileConnection. Paths are file URLs (or paths that
 * SavedPagesManager.toFileUrl turns into them). Saved-page files hold a 4-byte magic number and 3
 * reserved bytes before the page.
 */
public class FileSystemImpl implements FileSystem {

    public void initialize() {
        refresh();
    }

    public FileConnection2 openConnection(String path, boolean append, int mode) throws IOException {
        // Mode 1 opens read-only; any other mode opens READ_WRITE.
        FileConnection connection = (FileConnection) Connector.open(SavedPagesManager.toFileUrl(path),
                mode == 1 ? Connector.READ : Connector.READ_WRITE);
        if (append && !connection.exists()) {
            String url = SavedPagesManager.toFileUrl(path);
            // The folder URL is the file URL cut just after its last '/', so the trailing slash is
            // kept.
            FileConnection folder = (FileConnection) Connector.open(url.substring(0, url.lastIndexOf('/') + 1), Connector.READ_WRITE);
            try {
                if (!folder.exists())
                    folder.mkdir();
            } finally {
                // The folder connection is closed even when mkdir throws, and before the file
                // itself is created.
                folder.close();
            }
            connection.create();
        }
        return new FileHandle(connection);
    }

    /**
     * Turns an IOException into null, so every caller must allow for a null handle.
     */
    public FileConnection2 open(String path, boolean create, int mode) {
        try {
            return openConnection(path, create, mode);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean exists(String path) {
        FileConnection2 file = open(path, false, 1);
        try {
            return file != null && file.exists();
        } finally {
            DeviceBase.closeQuietly(file);
        }
    }

    public boolean contains(String path) {
        return exists(path);
    }

    public boolean isDirectory(String path) {
        FileConnection2 file = open(path, false, 1);
        try {
            return file != null && file.isDirectory();
        } finally {
            DeviceBase.closeQuietly(file);
        }
    }

    public long getSize(String path) {
        FileConnection2 file = open(path, false, 1);
        try {
            // A null handle from open throws here, and the catch turns it into -1.
            return file.fileSize();
        } catch (Throwable e) {
            return -1;
        } finally {
            DeviceBase.closeQuietly(file);
        }
    }

    public long getLastModified(String path) {
        try {
            FileConnection connection = (FileConnection) Connector.open(SavedPagesManager.toFileUrl(path), Connector.READ);
            try {
                return connection.lastModified();
            } finally {
                connection.close();
            }
        } catch (Throwable e) {
            // 0 stands for any failure to open or query the file.
            return 0;
        }
    }

    /** The page of a saved-page file after its magic number and reserved bytes, or null. */
    public byte[] readBytes(String path, int magic) {
        FileConnection2 file = open(path, false, 1);
        InputStream in = null;
        try {
            in = file.openInputStream();
            byte[] data = DeviceBase.readAll(in);
            // The header is 7 bytes: the 4-byte magic read at offset 0, then 3 reserved bytes. A
            // shorter file or a different magic gives null; a 107-byte file with the right magic
            // gives a 100-byte page.
            if (data.length < 7 || Utf8Codec.readInt(data, 0) != magic)
                return null;
            byte[] page = new byte[data.length - 7];
            System.arraycopy(data, 7, page, 0, page.length);
            return page;
        } catch (Throwable e) {
            return null;
        } finally {
            DeviceBase.closeQuietly(in);
            DeviceBase.closeQuietly(file);
        }
    }

    /** Writes a saved-page file: 0 when written, 1 when the name is taken, 2 when it cannot be. */
    public int writeBytes(byte[] content, String path, int magic) {
        FileConnection2 file = null;
        OutputStream out = null;
        try {
            // An existing file is left untouched and reported as 1, so a saved page is never
            // overwritten.
            if (exists(path))
                return 1;
            // append=true creates the missing file and its parent folder; mode 3 opens it
            // read-write.
            file = openConnection(path, true, 3);
            out = file.openOutputStream(0);
            // Only the first 4 bytes are set, so the 3 reserved bytes are written as zeros.
            byte[] head = new byte[7];
            Utf8Codec.writeInt(magic, head, 0);
            out.write(head);
            out.write(content);
            out.flush();
            return 0;
        } catch (Throwable e) {
            return 2;
        } finally {
            // The stream is closed before the connection it came from.
            DeviceBase.closeQuietly(out);
            DeviceBase.closeQuietly(file);
        }
    }

    public boolean deleteFile(String path) {
        try {
            FileConnection connection = (FileConnection) Connector.open(SavedPagesManager.toFileUrl(path), Connector.READ_WRITE);
            try {
                connection.delete();
                // true only when delete returned without throwing.
                return true;
            } finally {
                connection.close();
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Does nothing; writeBytes already flushes its stream before closing.
     */
    public void sync() {
    }

    public void refresh() {
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            String root = (String) roots.nextElement();
            if (AppServices.savedPages.findEntry(root) == null)
                AppServices.savedPages.addEntry(root, "file:///" + root);
        }
    }

    public boolean isDialog() {
        return true;
    }

    public String getRootPath() {
        return DeviceBase.getSetting("save-folder");
    }

    public int[] listIds() {
        Vector found = new Vector();
        FileConnection2 folder = open(AppServices.savedPages.getFolder(), false, 1);
        try {
            // Any failure, including a null folder from open, ends the listing and keeps the ids
            // found so far.
            Enumeration names = folder.list("*");
            while (names.hasMoreElements()) {
                int id = AppServices.savedPages.parseIndex((String) names.nextElement());
                // Names that parseIndex maps to 0 are skipped.
                if (id != 0)
                    found.addElement(new Integer(id));
            }
        } catch (Throwable e) {
        } finally {
            DeviceBase.closeQuietly(folder);
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ((Integer) found.elementAt(i)).intValue();
        return ids;
    }

    public FileEntry getRoot() {
        // The first saved-page entry, or null while there are none.
        return AppServices.savedPages.count > 0 ? AppServices.savedPages.entries[0] : null;
    }

    public String resolve(FileEntry root, String resource) {
        String path = root.getPath();
        return path.endsWith("/") ? path + resource : path + "/" + resource;
    }

    public String resolve(FileEntry root, int index) {
        return resolve(root, String.valueOf(index));
    }

    public String getSeparator() {
        return "/";
    }

    public int[] getRootTypes() {
        return new int[0];
    }

    public boolean isAvailable() {
        // Available only when the host reports a FileConnection version property.
        return DeviceBase.getProperty("microedition.io.file.FileConnection.version") != null;
    }
}
