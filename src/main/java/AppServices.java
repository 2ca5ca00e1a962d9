import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * The application hub: it starts the program on its own thread, holds the main canvas, the
 * platform services and the record store, and encodes keyed records.
 */
public class AppServices {

    /** The one instance, under both names. */
    static AppServices current;
    static AppServices instance;

    static DisplayHolder display;
    static Platform platform = new Platform();
    static RecordStoreHelper recordStore;

    static boolean verbose;
    static boolean traceEnabled;
    static int memoryStatus;
    /** Set once the start has run. */
    static volatile boolean started;

    private static byte[] resourceBytes;
    private static OffsetTable offsetTable;

    AppServices(DisplayHolder display) {
        current = this;
        instance = this;
        AppServices.display = display;
    }

    void start() {
        new Thread(new MainRunner(this)).start();
    }

    void resume() {
        display.show();
    }

    /** The start: device profile, fonts, splash, tables and settings. */
    static void runMain() {
        display.show();
        DeviceProfile.detectDevice();
        DeviceProfile.probeFreeMemory();
        DeviceProfile.estimateHeapLimit();
        DeviceCapabilities.getInstance();
        verbose = "true".equals(DeviceBase.getSetting("verbose"));
        traceEnabled = "true".equals(DeviceBase.getSetting("trace"));
        initFonts();
        SplashScreen.init(null);
        SplashScreen.setProgressRange(0, 100);
        display.repaint();
        SplashScreen.setMessage("Loading tables");
        CharProperties.loadTables();
        SplashScreen.setProgress(20);
        TableLoader.migrateSettings();
        new TableLoader().bind(instance);
        LocaleSettings.getLocale();
        SplashScreen.setProgress(40);
        started = true;
    }

    /**
     * The tiny bitmap fonts, and the size classes: a pixel size up to a class's height takes that
     * class.
     */
    private static void initFonts() {
        try {
            DeviceBase.tinyFont = new TextRenderer(false, ImageToolkit.decoder);
            DeviceBase.tinyBoldFont = new TextRenderer(true, ImageToolkit.decoder);
        } catch (IOException e) {
            DeviceBase.tinyFontDisabled = true;
        }
        FontCache fonts = FontCache.getInstance();
        fonts.configure(fonts.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight(),
                fonts.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(),
                fonts.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(),
                DeviceBase.tinyFontDisabled ? 0 : DeviceBase.tinyFont.getHeight());
    }

    /** The resource blob "/r". */
    static synchronized byte[] loadBytes() throws IOException {
        if (resourceBytes == null) {
            InputStream in = DeviceBase.openResource("/r");
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer, 0, buffer.length)) > 0;)
                    bytes.write(buffer, 0, n);
                resourceBytes = bytes.toByteArray();
            } finally {
                DeviceBase.closeQuietly(in);
            }
        }
        return resourceBytes;
    }

    static synchronized OffsetTable getOffsetTable() throws IOException {
        if (offsetTable == null) {
            offsetTable = new OffsetTable(loadBytes());
        }
        return offsetTable;
    }

    // Keyed records: the value bytes, the key (u16 length and UTF-8), and the value length as an
    // int at the end.

    static byte[] encode(String key, byte[] value, int off, int len) {
        byte[] raw = new byte[len + 2 + Utf8Codec.sizeOf(key) + 4];
        System.arraycopy(value, off, raw, 0, len);
        Utf8Codec.writeString(key, raw, len);
        Utf8Codec.writeInt(len, raw, raw.length - 4);
        return raw;
    }

    static int lengthOf(byte[] raw) {
        return Utf8Codec.readInt(raw, raw.length - 4);
    }

    static boolean isValid(byte[] raw) {
        if (raw == null || raw.length < 6) {
            return false;
        }
        int len = lengthOf(raw);
        return len >= 0 && len <= raw.length - 6
                && len + 2 + Utf8Codec.readUnsignedShort(raw, len) == raw.length - 4
                && Utf8Codec.isValid(raw, len + 2, raw.length - 6 - len);
    }

    /** The key stored at off. */
    static String payloadOf(byte[] raw, int off) {
        return Utf8Codec.readString(raw, off);
    }

    /** The record store of a bucket. */
    static String buildPrefix(int id) {
        return "records" + id;
    }

    /** The key of a name in a bucket. */
    static String buildName(int id, String name) {
        return id + "/" + name;
    }

    /** The bucket of a key made by buildName, or -1. */
    static int parseId(String key) {
        try {
            return Integer.parseInt(key.substring(0, key.indexOf('/')));
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
