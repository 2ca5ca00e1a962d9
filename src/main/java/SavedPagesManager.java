import java.io.DataInputStream;
import java.io.InputStream;

public class SavedPagesManager {

	/** Pathname separator char */
	final static char SEPARATOR = "/".charAt(0);
	
	/** Save directory name */
	String folder;
	
	/** The FileSystem used by this OBML object manager */ 
	FileSystem fileSystem;

        private Object[] cachedEntry = null;
        private int cachedId = 0;
        /** The suffix of the entry read last; 0, no valid suffix, while none is cached. */
        private int cachedSuffix = 0;
	
	/** Set of file ids */
	int[] ids = new int[0];

	int count = 0;

	FileEntry[] entries = new FileEntry[10];

        FileEntry[] listEntries() {
                try {
                    fileSystem.refresh();
                } catch (Throwable e) {}
                return entries;
        }

	/** Return true if we are using the file dialog */
	public boolean isReady() {
		return fileSystem.isDialog();
	}

	boolean hasEntry(String name) {
		return fileSystem.contains(name);
	}

	public FileConnection2 open(String name, boolean create, int mode) {
		return fileSystem.open(name, create, mode);
	}

	byte[] readFile(String name, int offset) {
		return fileSystem.readBytes(name, offset);
	}

	int writeFile(byte[] data, String name, int offset) {
		return fileSystem.writeBytes(data, name, offset);
	}

	/**
	 * Return the full filename for <code>entry</code> using the given <code>extension</code>
	 * @param entry base entry
	 * @param extension filename extension
	 */
	public String fileName(FileEntry entry, String extension) {
		return fileSystem.resolve(entry, extension);
	}
	
	/**
	 * Return the full filename for <code>entry</code> and <code>suffix</code>
	 * @param entry base entry
	 * @param suffix filename suffix
	 */
	public String fileName(FileEntry entry, int suffix) {
		return fileSystem.resolve(entry, suffix);
	}
	
	/** Convert a full filename path to a file:// URL */
	public static String toFileUrl(String name) {
		if (name == null) return null;
		if (!name.startsWith("file://")) {
			if (!name.startsWith("/")) {
				name = "/" + name;
			}
			name = "file://" + name;
		}
		return name;
	}

	private static boolean isValidType(int suffix) {
                return (suffix == 15 || suffix == 16);
	}
	
	/** Delete the file named <code>name</code> */
	boolean deleteFile(String name) {
		return fileSystem.deleteFile(name);
	}

	public boolean fileExists(String name) {
		return fileSystem.exists(name);
	}
	
	/** 
	 * Return the root FileEntry. 
	 * @return root entry, or null
	 */
	FileEntry getRoot() {
		return fileSystem.getRoot();
	}
	
	/**
	 * Return the size of the file named <code>path</code>
	 * @param path path relative to the root
	 */
	public long getSize(String path) {
		return fileSystem.getSize(path);
	}
	
	/**
	 * Return the last-modification time of the file called <code>path</code>
	 * @param path path relative to the root
	 */
	long lastModified(String path) {
		return fileSystem.getLastModified(path);
	}

	/** Forgets the page description read last. */
	void reset() {
		cachedId = 0;
		cachedSuffix = 0;
		cachedEntry = null;
	}

	void resetFolder() {
		deleteFile(getFolder());
	}
	
	/** 
	 * Get the save directory path 
	 * @return the save directory as a file:// URL
	 */
	public String getFolder() {
		String path = null;
		if (folder != null && !"".equals(folder)) {
			path = folder;
		}
		if (path == null || "".equals(path)) {
			/* Next, use the file system's root path */
			path = fileSystem.getRootPath();
		}
		if (path == null || "".equals(path)) {
			/* Fall back on a default location */
			FileEntry root = getRoot();
			if (root == null) {
                            FileEntry[] entries = listEntries();
                            if (entries.length > 0) {
                                root = entries[0];
                            }
			}
			if (root != null) {
				String rootPath = root.getPath();
				if (!rootPath.endsWith("/"))
					rootPath = rootPath + "/";
				path = rootPath + "OperaSavedPages/";
			}
		}
		if (path == null || "".equals(path)) {
			path = "OperaSavedPages/";
		}
		folder = toFileUrl(path);
		return folder;
	}

	String setFolder(String path) {
		if (path == null || "".equals(path)) {
			folder = null;
			folder = getFolder(); // refresh the cached folder path
			// Send the new default folder name back
			path = fileSystem.getRootPath();
			if (path == null) path = "";
			return (fileSystem.isDialog() ? "dialog:" : "") + path;
		}
		this.folder = path;
		return null;
	}

	public SavedPagesManager(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}
	
	public void addEntry(String baseName, String name) {		
		int n = entries.length;
		if (count >= n)
		{
			FileEntry[] tmpEntries = new FileEntry[n + 5];
			for (int i = 0; i < count; i++)
			{
				tmpEntries[i] = entries[i];
			}
			entries = tmpEntries;
		}		
		entries[count++] = new FileEntry(baseName, name);
	}
	
	public void releaseIds() {
		for(int i=0; i<ids.length; i++) {
			ids[i] = 0;
		}
	}
	
	public void updateEntry(int pageId, FileEntry entry) {
		for(int i=0; i<ids.length; i++) {
			AppServices.instance.prepare();
			AppServices.vm.pushOperand(pageId);
			AppServices.vm.push(AppServices.vm.internString(entry.getPath()));
			AppServices.instance.execute(ids[i], 0x25);
		}
	}
	
	public void refreshIds() {
		for(int i=0; i<ids.length; i++) {
			ids[i] = AppServices.vm.mapAddress(ids[i]);
		}
	}
	
	public void addId(int id) {
		fileSystem.sync();
		int[] tmpIds = new int[ids.length + 1];
		for(int i=0; i<ids.length; i++) {
			tmpIds[i] = ids[i];
		}
		tmpIds[ids.length] = id;
		ids = tmpIds;
	}
	
	public void removeId(int id) {
		int target = 0;
		for(int i=0; i<ids.length; i++) {
			ids[target] = ids[i];
			if(ids[target] != id) {
				target++;
			}
		}
		int[] tmpIds = new int[target];
		for(int i=0; i<target; i++) {
			tmpIds[i] = ids[i];
		}
		ids = tmpIds;
	}
	
	public FileEntry findEntry(String baseName) {
		for (int i = 0; i < count; i++)	{
			FileEntry entry = entries[i];
			if(entry.matches(baseName)) {
				return entry;
			}
		}
		return null;
	}
	
	public void removeEntries(String baseName) {
		for (int i = 0; i < count; i++) {
			if (entries[i].matches(baseName)) {
				for (int j = i; j < count - 1; j++) {
					entries[j] = entries[j + 1];
				}
				entries[--count] = null;
				i--;
			}
		}
	}

        public static int parseSuffix(String name) {
		if (name.length() > (".obml".length() + 2) && name.indexOf(".obml") == name.length() - ".obml".length() - 2) {
			String suffix = name.substring(name.length() - 2);
			try {
				int n = Integer.parseInt(suffix);
                                if (!isValidType(n)) {
                                    return 0;
                                }
				return n;
			} catch (Exception ex) {
			}
		}
		return 0;
	}

	/* Parse the numeric page id that precedes the .obml suffix */
	public int parseIndex(String name) {
		if (parseSuffix(name) == 0) return 0;
		String index = name.substring(0, name.length() - ".obml".length() - 2);
		int n = 0;
		try {
			n = Integer.parseInt(index);
                } catch (Exception ex) {

		}
		return n;
	}

	/** Generate the obml filename */
	public String fileNameFor(int index, int length) {
                /* -1 selects the default type 16 */
                if (length == -1) {
                    length = 16;
                }
                String path = getFolder();
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		return path + index + ".obml" + length;
	}
	
	String getTitle(int id, int n) {
                Object[] array = readEntry(id, n);
                if (array != null) {
                    return (String) array[0];
                } else {
                    return null;
                }
	}
	
	byte[] getPreview(int id, int n) {
                Object[] array = readEntry(id, n);
                if (array != null) {
                    return (byte[]) array[2];
                } else {
                    return null;
                }
	}
	
	String getDescription(int id, int n) {
                Object[] array = readEntry(id, n);
                if (array != null) {
                    return (String) array[1];
                } else {
                    return null;
                }
	}

	int[] getIds() {
            	return fileSystem.listIds();
	}

        /** 
	 * Open the saved page file and read the page description.
         * Returns Object array with title, description and favicon bytes or null if failed
	 */
        public Object[] readEntry(int id, int suffix) {
                if (id == cachedId && suffix == cachedSuffix) {
                    return cachedEntry;
                }

                if (!isValidType(suffix)) {
                        return null;
                }

                cachedId = id;
                cachedSuffix = suffix;
                cachedEntry = null;

                String path = fileNameFor(id, suffix);
                FileConnection2 file = null;
                InputStream stream = null;
                DataInputStream in = null;
                Object[] ret = null;
                try {
                    file = fileSystem.open(path, false, 1);
                    stream = file.openInputStream();
                    in = new DataInputStream(stream);
                    byte[] bytes = new byte[4];
                    int read = 0;
                    do {
                      read += in.read(bytes, read, 4 - read);
                    } while (read < 4);
                    int seq = Utf8Codec.readInt(bytes, 0);

                    if (seq == 47404304) {
                        DeviceBase.skipFully(in, 3);
                        int num = in.read();
                        if (num == suffix) {
                            DeviceBase.skipFully(in, suffix == 15 ? 10 : 7);
                            String title = in.readUTF();
                            int length = in.readShort();
                            byte[] favicon = new byte[length];
                            in.readFully(favicon, 0, length);
                            if (length == 0) favicon = null;
                            String typeAndServer = in.readUTF();
                            String filenamePrefix = in.readUTF();
                            if (filenamePrefix != null && filenamePrefix.length() > 0 && filenamePrefix.charAt(0) == 0) {
                                filenamePrefix = typeAndServer + filenamePrefix.substring(1, filenamePrefix.length());                                
                            }
                            ret = new Object[3];
                            ret[0] = title;
                            ret[1] = filenamePrefix;
                            ret[2] = favicon;
                        }
                    }
	        } catch (Throwable e) {}
	        DeviceBase.closeQuietly(in);
	        DeviceBase.closeQuietly(stream);
    	        DeviceBase.closeQuietly(file);

                cachedEntry = ret;

                return ret;
        }
}
