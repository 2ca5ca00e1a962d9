/*
 * Checks the app's record storage on the emulator: records by numeric id, entries by string key
 * where saving a key again replaces its value, and data streamed through RecordOutputStream and
 * read back with BoundedInputStream. A second test writes records in an older layout straight into
 * RecordStore b1 and store s, then checks that TableLoader turns them into CacheEntry objects and
 * settings. start only has to start the emulator, since AppServices provides the stores.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void recordsByIdAndByKeyReadBack() throws Exception {
        RecordStoreHelper store = AppServices.recordStore;
        int id = store.addRecord("plain", new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, store.readRecord("plain", id));
        store.writeRecord("plain", id, new byte[] { 4 });
        assertArrayEquals(new byte[] { 4 }, store.readRecord("plain", id));

        // Saving key a a second time replaces first with third, and b stays a separate entry.
        store.saveEntry("keyed", "a", "first".getBytes(), 0, 5);
        store.saveEntry("keyed", "b", "second".getBytes(), 0, 6);
        store.saveEntry("keyed", "a", "third".getBytes(), 0, 5);
        byte[] raw = store.readByKey("keyed", "a");
        // lengthOf gives the stored length, which is used to cut the text from raw.
        assertEquals("third", new String(raw, 0, AppServices.lengthOf(raw)));
        assertTrue(store.hasKey("keyed", "b"));
        store.removeKey("keyed", "b");
        assertFalse(store.hasKey("keyed", "b"));
        assertNull(store.readByKey("keyed", "b"));

        // A stream record under type 3 and name stream; closing it before opening it for reading
        // ensures all written bytes are stored.
        RecordOutputStream out = RecordOutputStream.create(3, "stream");
        out.writeInt(42);
        out.write("text".getBytes());
        out.close();
        BoundedInputStream in = BoundedInputStream.open(3, "stream");
        assertEquals(42, in.readInt());
        byte[] text = new byte[8];
        // Only the four text bytes remain after the int, so the read returns 4 although 8 were
        // asked for, and reads after that give -1.
        assertEquals(4, in.read(text, 0, 8));
        assertEquals(-1, in.read(text, 0, 8));
        assertEquals(-1, in.read());
        // Removing every type 3 record makes a later open return null.
        store.removeByType(AppServices.buildPrefix(3), 3);
        assertNull(BoundedInputStream.open(3, "stream"));
    }

    /**
     * Builds one record in the older layout: a zero byte, name, URL, icon length and bytes, and an
     * attribute byte; when bit 8 is set two more bytes follow, the second being second.
     */
    private static byte[] legacy(String name, String url, byte[] icon, int attrs, int second) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeUTF(name);
        out.writeUTF(url);
        out.writeShort(icon == null ? 0 : icon.length);
        if (icon != null)
            out.write(icon);
        out.writeByte(attrs);
        if ((attrs & 8) != 0) {
            out.writeByte(0);
            out.writeByte(second);
        }
        return bytes.toByteArray();
    }

    /**
     * An all-black PNG of size by size, used as an icon.
     */
    private static byte[] png(int size) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void legacyStoresBecomeEntriesAndSettings() throws Exception {
        RecordStore old = RecordStore.openRecordStore("b1", true);
        // Of the four records only the first and third become entries; o:hidden and the one with
        // attribute bit 8 set are not loaded.
        byte[][] records = { legacy("12/Home", "http://home/", png(16), 0, 0), legacy("o:hidden", "x", null, 0, 0),
            legacy("Big icon", "http://big/", png(32), 0, 0), legacy("Gone", "http://gone/", null, 8, 'R') };
        for (int i = 0; i < records.length; i++)
            old.addRecord(records[i], 0, records[i].length);
        old.closeRecordStore();
        assertTrue(TableLoader.hasRecords(1));
        Vector entries = TableLoader.loadTable(1);
        // The 12/ prefix of the first name is not part of the entry's name.
        assertEquals(2, entries.size());
        CacheEntry home = (CacheEntry) entries.elementAt(0);
        assertEquals("Home", home.name);
        assertEquals("http://home/", home.url);
        // index is the record's position in the old store, 0 for Home and 2 for Big icon, not its
        // place in the entries list.
        assertEquals(0, home.index);
        assertNotNull(home.data);
        CacheEntry big = (CacheEntry) entries.elementAt(1);
        assertEquals(2, big.index);
        assertNull("only 16x16 icons are kept", big.data);
        TableLoader.deleteTable(1);
        assertFalse(TableLoader.hasRecords(1));

        RecordStore settings = RecordStore.openRecordStore("s", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(9);
        out.writeUTF("0123456789012345678901234567890123456789012345678901234567890123");
        settings.addRecord(bytes.toByteArray(), 0, bytes.size());
        settings.closeRecordStore();
        // Setting 1 is emptied first, so the 64-character value read afterwards can only come from
        // migrateSettings.
        DeviceBase.putSetting(1, "", false);
        assertTrue(TableLoader.migrateSettings());
        assertEquals(64, DeviceBase.getSetting(1).length());
    }
}
