import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TableLoader extends KeyMapping {
    protected static final String PREFIX = new StringBuffer().append("")
            .append((char) "".length()).append("").append("").toString();

    public void bind(AppServices session) {
        synchronized (session) {
            if (KeyMapping.currentKeyCode() < 0) {
                KeyMapping.keyTable = buildTable("");
            } else {
                switch (KeyMapping.currentKeyCode()) {
                case 1:
                    KeyMapping.keyTable = buildTable("");
                    break;

                case 2:
                    KeyMapping.keyTable = buildTable("");
                    break;

                case 3:
                    KeyMapping.keyTable = buildTable("");
                    break;

                case 4:
                    KeyMapping.keyTable = buildTable("");
                    break;

                case 5:
                    KeyMapping.keyTable = buildTable(PREFIX);
                    break;

                default:
                    KeyMapping.keyTable = null;
                    break;
                }
            }
        }
    }

    protected char[][] buildTable(String data, char block[][]) {
        if (block == null)
            switch (data.charAt(0)) {
            case 0:
            default:
                block = new char[1][1];
                break;

            case 1:
                block = buildTable("", null);
                break;

            case 2:
                block = new char[1][1];
                block[0][0] = '\001';
                break;

            case 3:
                block = new char[25][];
                block[0] = new char[1];
                block[0][0] = '\001';
                String value = "";
                String lowerCase = value.toLowerCase();
                String letters = value + lowerCase;
                for (int i = 1; i <= 24; i++) {
                    block[i] = new char[3];
                    block[i][0] = block[i][1] = letters.charAt((i - 1) * 2);
                    block[i][2] = letters.charAt((i - 1) * 2 + 1);
                }

                break;
            }
        int range = data.charAt(1);
        int newLength = block.length + range;
        char newBlock[][] = new char[newLength][];
        for (int i = 0; i < block.length; i++)
            newBlock[i] = block[i];

        int from = 2;
        for (int i = 0; i < range; i++) {
            int size = data.charAt(from++) + 1;
            newBlock[block.length + i] = new char[size];
            data.getChars(from, from + size, newBlock[block.length + i], 0);
            from += size;
        }

        return newBlock;
    }


    static final String[] storeNames = {
        "u", "h1", "r", "g", "eurls", "b", "se"
    };

    // ── Entry reading ─────────────────────────────────────────────────────────

    private static Vector readEntries(String store_name) {
        Vector result = null;
        DataInputStream dis = null;
        try {
            Vector now_recs = loadRecords(store_name);
            final int v_size = now_recs.size();
            // Both an empty store and one that could not be opened give null, not an empty vector.
            if (v_size == 0) return null;
            result = new Vector(v_size);
            for (int i = 0; i < v_size; i++) {
                CacheEntry entry = new CacheEntry();
                dis = new DataInputStream(new ByteArrayInputStream((byte[]) now_recs.elementAt(i)));
                // The first byte of each record is read and discarded.
                dis.read();
                entry.name = stripPrefix(dis.readUTF());
                entry.url = dis.readUTF();
                // The index is the record's position among the loaded records, so it counts
                // entries that are later skipped.
                entry.index = i;
                // A length of zero or less means the record carries no icon bytes.
                short dl = dis.readShort();
                if (dl > 0) {
                    byte[] data = new byte[dl];
                    dis.readFully(data);
                    if (data != null) {
                        try {
                            Image2 img = ImageToolkit.decoder.decodeBytes(data, 0, data.length, true);
                            if (img.getWidth() == 16 && img.getHeight() == 16) {
                                entry.data = data;
                            }
                        } catch (Throwable t) {} // Ignore invalid image data
                    }
                }
                // Bit 0x08 of the attribute byte means two more bytes follow; an entry whose
                // second extra byte is 'R' is left out.
                byte attrs = dis.readByte();
                if ((attrs & 8) != 0) {
                    dis.readByte();
                    if (dis.readByte() == 'R') continue;
                }
                if (entry.name.startsWith("o:") || entry.name.length() == 0 || entry.name.equals("www.")) {
                    continue;
                }
                result.addElement(entry);
            }
        } catch (Throwable t) {} finally {
            DeviceBase.closeQuietly(dis);
        }
        return result;
    }

    // ── Low-level RMS ─────────────────────────────────────────────────────────

    private static Vector loadRecords(final String store_name) {
        RecordStore rs = null;
        Vector now_recs = new Vector();
        try {
            // With false, a missing store is not created, and the exception leaves the vector
            // empty.
            rs = RecordStore.openRecordStore(store_name, false);
            rs.getSizeAvailable();
            if ("s".equals(store_name)) {
                // Only the record with the highest id is used
                RecordEnumeration enu = rs.enumerateRecords(null, null, false);
                int index = -1;
                final int numRecords = enu.numRecords();
                for (int i = 0; i < numRecords; i++){
                    // If the store has no records, index stays -1, getRecord throws, and the
                    // vector comes back empty.
                    index = Math.max(index, enu.nextRecordId());
                }
                now_recs.addElement(rs.getRecord(index));
            } else {
                final int numRecords = rs.getNumRecords();
                // Record ids start at 1; ids that fail to read, such as deleted ones, are skipped.
                for (int i = 1; i <= numRecords; ++i) {
                    try {
                        now_recs.addElement(rs.getRecord(i));
                    } catch (RecordStoreException rse) {}
                }
            }
        } catch (Throwable t) {
        } finally {
            closeStore(rs);
        }
        return now_recs;
    }

    // Removes a leading one- or two-digit prefix followed by '/'
    private static String stripPrefix(String s) {
        if (s != null && s.length () > 0) {
            final int slash = s.indexOf('/');
            // For example, "12/abc" becomes "abc", while "123/abc" and "1/" are returned
            // unchanged.
            if (Character.isDigit(s.charAt(0)) && (slash == 1 || slash == 2) && slash + 1 < s.length()) {
                return s.substring(slash + 1);
            }
        }
        return s;
    }

    // ── RMS deletion ──────────────────────────────────────────────────────────

    private static boolean deleteStore(String name) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ── Settings migration ────────────────────────────────────────────────────

    static boolean migrateSettings() {
        // The legacy key is copied only when setting 1 is still empty.
        if (DeviceBase.getSetting(1).length() == 0) {
            String pwdh = readLegacyKey();
            if (pwdh != null) DeviceBase.putSetting(1, pwdh, true);
        }
        // The result is true only when the "s" store was deleted.
        if (deleteStore("s")) return true;
        return false;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void closeStore(final RecordStore recordStore) {
        try { recordStore.closeRecordStore(); } catch (Throwable t) {}
    }

    private static String readLegacyKey() {
        try {
            Vector data = loadRecords("s");
            // An empty vector makes firstElement throw, which ends in a null result.
            byte[] bytes = (byte[]) data.firstElement();
            if (bytes == null) return null;
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            int ver = dis.readUnsignedByte();
            String pwdh;
            // Below version 9, the key follows 5 skipped bytes, a string and 6 more bytes, and is
            // accepted only at exactly 64 characters.
            if (ver < 9) {
                DeviceBase.skip(dis, 5);
                dis.readUTF();
                DeviceBase.skip(dis, 6);
                pwdh = dis.readUTF();
                if (pwdh.length() == 64) return pwdh;
            } else if (ver == 9) {
                pwdh = dis.readUTF();
                if (pwdh.length() < 64) return null;
                return pwdh;
            }
        } catch (Throwable t) {}
        return null;
    }

    // ── Table access ──────────────────────────────────────────────────────────

    static Vector loadTable(final int table) {
        String storeName = storeName(table);
        if (storeName != null) {
            return readEntries(storeName);
        }
        return null;
    }

    static void deleteTable(final int table) {
        String storeName = storeName(table);
        if (storeName != null) deleteStore(storeName);
    }

    static boolean hasRecords(final int table) {
        String storeName = storeName(table);
        if (storeName != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, false);
                return 0 < rs.getNumRecords();
            } catch (Throwable t) {} finally {
                closeStore(rs);
            }
        }
        return false;
    }

    private static String storeName(final int table) {
        if (table == 1) return "b1";
        if (table == 2) return "sp";
        return null;
    }

    static void deleteAll() {
        for (int i = 0; i < storeNames.length; ++i) deleteStore(storeNames[i]);
    }
}
