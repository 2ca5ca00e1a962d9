import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class DirectoryListing {
    String path;
    SavedPagesManager manager;
    String pattern;
    /**
     * Stays null when opening or listing throws, and then items stays null too.
     */
    Enumeration names;
    boolean directoriesOnly;
    Vector items;
    FileConnection2 connection;
    int position = 0;

    public DirectoryListing(SavedPagesManager manager, String path, String pattern, boolean directoriesOnly) {
        path = SavedPagesManager.toFileUrl(path);
        this.manager = manager;
        this.path = path;
        this.pattern = pattern;
        this.directoriesOnly = directoriesOnly;
        this.listEntries();
    }

    private void listEntries() {
        this.position = 0;

        if (!path.endsWith("/")) {
            path = new StringBuffer().append(path).append("/").toString();
        }

        if (!path.equals("file:///") && !path.equals("file://localhost/")) {
            try {
                this.connection = AppServices.fileSystem.openConnection(path, false, 1);
                this.names = this.connection.list(this.pattern);
            } catch (IOException e) {
                // an unreadable directory yields no listing
            } finally {
                DeviceBase.closeQuietly(this.connection);
            }

            if (this.names == null) {
                return;
            }

            this.items = new Vector();
            Vector folders = new Vector();

            while (this.names.hasMoreElements()) {
                String name = (String)this.names.nextElement();
                // Every entry starts at 3; entries from listRoots get 7, so they carry the
                // directory bit as well.
                int flags = 3;

                // bit 4 marks a directory
                if (name.endsWith("/")) {
                    flags |= 4;
                }

                if ((flags & 4) == 0 && this.directoriesOnly) {
                    continue;
                }

                // Files and directories go into separate vectors, so each group is sorted on its
                // own before the two are joined.
                Vector collection = (flags & 4) == 0 ? this.items : folders;
                String completeName = new StringBuffer().append(this.path).append(name).toString();
                this.insertSorted(collection, new Object[] { completeName, new Integer(flags), name, null });
            }

            // directories first, then files
            for (int i = 0; i < this.items.size(); i++) {
                folders.addElement(this.items.elementAt(i));
            }

            this.items = folders;
        } else {
            this.listRoots();
        }
    }


    public void reset() {
        this.items = null;
    }

    public boolean hasMore() {
        return this.items != null && this.position < this.items.size();
    }

    private void listRoots() {
        this.items = new Vector();
        FileEntry[] entries = this.manager.listEntries();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null)
                this.insertSorted(this.items, new Object[] { entries[i].getPath(),
                    new Integer(7),
                    entries[i].getName(), null });
        }
    }

    public Object[] next() {
        if (!this.hasMore()) {
            return null;
        }

        return (Object[])this.items.elementAt(this.position++);
    }

    /**
     * Keeps col ordered by the lowercased name at index 2. A name not below the last one is
     * appended; otherwise the scan moves back to the first slot whose left neighbour is not
     * greater. With b and d present, C becomes c, is below d, stops at b and goes in at index 1.
     * Equal names land after the ones already present.
     */
    private void insertSorted(Vector col, Object item) {
        String name = ((String)((Object[])item)[2]).toLowerCase();
        int last = col.size() - 1;

        if (last >= 0 && name.compareTo(((String)((Object[])col.lastElement())[2]).toLowerCase()) < 0) {
            for (; last > 0; last--) {
                if (name.compareTo(((String)((Object[])col.elementAt(last - 1))[2]).toLowerCase()) >= 0) {
                    break;
                }
            }
            col.insertElementAt(item, last);
        } else {
            col.addElement(item);
        }
    }
}
