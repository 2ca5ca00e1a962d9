import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The static device and helper class: device detection fields, streams and resources, geometry
 * and text, arrays and bytes, tasks and settings. DeviceProfile extends it.
 */
public class DeviceBase {

    // Device detection, filled by DeviceProfile.detectDevice and the memory probes
    static String userAgent;
    static int deviceType;
    static int screenVariant;
    static int fontSize;
    static int fontSizeAlt;
    static int zteMode;
    static int memoryLevel;
    static boolean alphaBlend;
    static boolean pointerEvents;
    static boolean pointerMotionEvents;
    static boolean needsKeyRepeat;
    static boolean largeFont;
    static boolean idenDevice;
    static boolean altGraphicsMode;
    static boolean lowPrecision;
    static boolean samsungJ2meProfile;
    static boolean fastDraw;
    static boolean canvasFallback;
    static boolean wrapLines;
    static boolean bufferInit;
    static boolean jbedDevice;
    static boolean memoryOk;
    static boolean lowMemoryHeap;
    static byte[][] pixelCache;
    static long freeMemory;

    // Key mode and code read by KeyMapping
    static int keyMode;
    static int keyCode;

    // Flags read by the drawing, font and image code
    static boolean monochrome;
    static boolean tinyFontDisabled;
    static int bytesPerPixel = 4;
    static FontMetrics tinyFont;
    static FontMetrics tinyBoldFont;
    static boolean copyInputBuffers;
    static boolean webpSupported;
    static boolean fastRgbUnpack;
    static boolean useNativeDecoder;

    // Page state used by TileLayer
    static int pendingId;
    static String pendingName;
    static int lastId;
    static boolean layoutFlag;
    /** The image cache budget of a page, in KB. */
    static int cacheKb = 512;
    /** Room a tile decode needs, in units of 256 bytes. */
    static int tileMult = 64;
    /** Decode images inside paint instead of on the decode thread. */
    static boolean fastPath;
    /** Page bytes count against the image cache budget. */
    static boolean hasCache;
    /** Shown for each character of a password field. */
    static char fillChar = '*';

    /** Downloads go through the proxy channel rather than directly over HTTP. */
    static boolean httpOnly;
    /** Bytes transferred by downloads. */
    static long bytesTransferred;

    // The channel's key check: a server credential outside its time window is refused
    static boolean expiryEnabled = true;
    static Object[] tables = new Object[2];

    private static int probedWidth;
    private static int probedHeight;
    private static Hashtable settings = new Hashtable();

    /** System property, or null when it is missing or cannot be read. */
    static String getProperty(String name) {
        try {
            return System.getProperty(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether the class can be loaded. */
    static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Streams and resources

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (Throwable t) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null)
                out.close();
        } catch (Throwable t) {
        }
    }

    public static void closeQuietly(FileConnection2 file) {
        if (file != null)
            file.close();
    }

    public static void closeQuietly(javax.microedition.io.Connection connection) {
        try {
            if (connection != null)
                connection.close();
        } catch (Throwable t) {
        }
    }

    /** Skips exactly n bytes. */
    public static void skip(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            int skipped = in.skipBytes(n);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public static void skipFully(DataInputStream in, int n) throws IOException {
        skip(in, n);
    }

    /**
     * An entry of the built-in resource blob. Ids with bit 15 set (the splash bitmaps) come one
     * entry after the plain id that shares their low bits.
     */
    public static DataInputStream openResource(int id) throws IOException {
        return new DataInputStream(BoundedInputStream.open((id & 0x8000) == 0 ? id : id + 1));
    }

    /** The rest of a stream's bytes. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer, 0, buffer.length)) > 0;)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    /** A resource of the application's jar. */
    public static InputStream openResource(String name) {
        return DeviceBase.class.getResourceAsStream(name);
    }

    /** Decodes entry id of the resource blob. */
    public static Image2 createImage(int id, boolean flag) throws IOException {
        InputStream in = openResource(id);
        try {
            byte[] data = readAll(in);
            return ImageToolkit.decoder.decodeBytes(data, 0, data.length, flag);
        } finally {
            closeQuietly(in);
        }
    }

    /** Reads the natural size of a JPEG for probeWidth and probeHeight. */
    public static void probe(byte[] data, int off, int len, int ratio, int[] hints) {
        int size = new JpegDecoder().decode(data, off, len, 0, true);
        probedWidth = size >>> 16;
        probedHeight = size & 0xFFFF;
    }

    public static int probeWidth() {
        return probedWidth;
    }

    public static int probeHeight() {
        return probedHeight;
    }

    // Geometry and text

    public static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /** The index of key in field of the sorted records, or where it would go. */
    public static int search(int[] records, int count, int stride, int field, int key) {
        int low = 0;
        int high = count;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (records[mid * stride + field] < key)
                low = mid + 1;
            else
                high = mid;
        }
        return low;
    }

    public static int lineHeight(int font) {
        return font(font).getHeight();
    }

    public static int charsWidth(int font, char[] chars, int off, int len) {
        return font(font).charsWidth(chars, off, len);
    }

    public static int stringWidth(int font, String text) {
        return font(font).stringWidth(text);
    }

    /** How many characters from off fit in maxWidth; 0 when none. */
    public static int breakAt(int font, char[] chars, int off, int len, int maxWidth) {
        FontMetrics metrics = font(font);
        int width = 0;
        int n = 0;
        while (n < len && (width += metrics.charWidth(chars[off + n])) <= maxWidth)
            n++;
        return n;
    }

    /** Whether the character runs right to left (Hebrew, Arabic). */
    public static boolean isWhitespace(char c) {
        return c >= '\u0590' && c <= '\u08ff' || c >= '\ufb1d' && c <= '\ufdff' || c >= '\ufe70' && c <= '\ufeff';
    }

    /** Whether the two rectangles overlap. */
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /**
     * The font of a page font id: the low three bits are the style (bold, italic, underlined),
     * the rest the size in pixels.
     */
    public static FontMetrics font(int id) {
        return FontCache.getInstance().deriveMetrics(Font.FACE_PROPORTIONAL, id & 7, id >> 3);
    }

    /** Extra leading and descent of a font. */
    public static byte[] getFontPadding(FontWrapper font) {
        return new byte[2];
    }

    public static void drawText(Graphics2 g, int font, char[] chars, int off, int len, int x, int y, int color) {
        g.drawChars(chars, off, len, x, y, font(font), color);
    }

    /** Text at reduced zoom: the font size shrinks by viewScale / docWidth. */
    public static void drawTextLines(Graphics2 g, int font, char[] chars, int off, int len, int x, int y, int color,
            int viewScale, int docWidth) {
        int size = (font >> 3) * viewScale / Math.max(docWidth, 1);
        drawText(g, size << 3 | font & 7, chars, off, len, x, y, color);
    }

    // Arrays, bytes, tokens

    public static int[] grow(int[] array, int length) {
        int[] result = new int[length];
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    public static Image2[] grow(Image2[] array, int length) {
        Image2[] result = new Image2[length];
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    public static boolean isAscii(byte[] data, int off, int len) {
        for (int i = off; i < off + len; i++)
            if (data[i] < 0)
                return false;
        return true;
    }

    /**
     * The bytes a decode of the image would take, without decoding: [0] the full image, [1] the
     * scaled one, [2] the result. Sizes come from the PNG or JPEG header.
     */
    public static void decodeTile(byte[] data, int off, int len, int scale, int width, int height, int[] out) {
        int w = 0;
        int h = 0;
        if (len > 24 && data[off] == (byte) 0x89) {
            w = Utf8Codec.readInt(data, off + 16);
            h = Utf8Codec.readInt(data, off + 20);
        } else if (len > 2) {
            int size = new JpegDecoder().decode(data, off, len, 0, true);
            w = size >>> 16;
            h = size & 0xffff;
        }
        out[0] = w * h * bytesPerPixel;
        out[1] = width > 0 && height > 0 ? width * height * bytesPerPixel
                : (w * scale >> 8) * (h * scale >> 8) * bytesPerPixel;
        out[2] = scale == 256 ? out[0] : out[1];
    }

    /** Hex digits, two per byte. */
    public static byte[] decodeHex(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    /** Big-endian words; len counts bytes. */
    public static int[] toInts(byte[] data, int off, int len) {
        int[] result = new int[len / 4];
        for (int i = 0; i < result.length; i++)
            result[i] = Utf8Codec.readInt(data, off + i * 4);
        return result;
    }

    /** Big-endian bytes of each word. */
    public static byte[] toBytes(int[] words) {
        byte[] result = new byte[words.length * 4];
        for (int i = 0; i < words.length; i++)
            Utf8Codec.writeInt(words[i], result, i * 4);
        return result;
    }

    /** The offset just after a u16-length string at off, or -1 if it does not fit in len. */
    public static int indexOfToken(byte[] data, int off, int len) {
        if (len < 2 || Utf8Codec.readUnsignedShort(data, off) > len - 2)
            return -1;
        return off + 2 + Utf8Codec.readUnsignedShort(data, off);
    }

    /** The u16-length string at off, or null; end[0] is the offset after it. */
    public static String readToken(byte[] data, int off, int len, int[] end) {
        int next = indexOfToken(data, off, len);
        if (next < 0 || !Utf8Codec.isValid(data, off + 2, next - off - 2))
            return null;
        end[0] = next;
        return Utf8Codec.readString(data, off);
    }

    /** A null field matches any value; otherwise the two are equal. */
    public static boolean fieldMatches(String field, String value) {
        return field == null || field.equals(value);
    }

    public static boolean checkBlock(byte[] data, int off, int size) {
        return off + size <= data.length && size >= 0;
    }

    /** A keyed generator for the channel's keys. */
    public static CipherWrapper newCipher(byte[] key32) {
        return new CipherWrapper(key32);
    }

    /** Deletes a record store quietly. */
    public static void deleteTable(String store) {
        AppServices.recordStore.clearStore(store);
    }

    // Tasks and waiting

    public static void notifyWaiters(Object o) {
        synchronized (o) {
            o.notifyAll();
        }
    }

    /** Waits up to ms on o; an interrupt ends the wait. */
    public static void waitFor(Object o, long ms) {
        synchronized (o) {
            try {
                o.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Readies the channel before a request: the server's credential is checked again. */
    static void reset() {
        CallbackTarget.checkCredential();
    }

    /** Starts a thread on the task. */
    public static void register(Runnable task) {
        new Thread(task).start();
    }

    /** Runs the task later, on a thread of its own. */
    public static void runLater(Runnable task) {
        register(task);
    }

    public static void dispatch(Runnable task) {
        runLater(task);
    }

    /** Waits until the program has taken the calls handed to it. */
    static void sendFlush() {
        AppServices.instance.flush();
    }

    /** Counts the bytes of a transfer. */
    static void reportProgress(long total, int read, int written) {
        bytesTransferred += written;
    }

    /** The URL to fetch directly: http:// is added when there is no scheme. */
    static String toUrl(String url) {
        return url.indexOf("://") < 0 ? "http://" + url : url;
    }

    // Page records and text

    /** Marks a store to be deleted once a server key is verified (PageCipherState). */
    static void applyFlag(String store) {
        tables[1] = store;
    }

    /** A fresh record id. */
    static int nextId() {
        return ++lastId;
    }

    /** Resource records of the page header: their bytes are passed over. */
    static void readResources(DataInputStream in, int len) throws IOException {
        skip(in, len);
    }

    /** Redraws the screen. */
    static void refresh(boolean all) {
        if (AppServices.display != null)
            AppServices.display.repaint();
    }

    /** The text searched for: case does not count. */
    static String urlKey(String text) {
        return text.toLowerCase();
    }

    /** Field names and values as they are submitted. */
    static String decodeText(String text) {
        return text;
    }

    static String internKey(String key) {
        return key.intern();
    }

    // Settings

    /**
     * A setting by name: the stored value, else the application property, else the system
     * property, else "".
     */
    public static String getSetting(String key) {
        String value = (String) settings.get(key);
        if (value == null) {
            try {
                byte[] stored = AppServices.recordStore.readByKey("settings", key);
                if (stored != null)
                    value = new String(stored, 0, AppServices.lengthOf(stored), "UTF-8");
            } catch (Throwable t) {
            }
            if (value == null && Browser.instance != null)
                value = Browser.instance.getAppProperty(key);
            if (value == null)
                value = getProperty(key);
            if (value == null)
                value = "";
            settings.put(key, value);
        }
        return value;
    }

    public static String getSetting(int key) {
        return getSetting(String.valueOf(key));
    }

    /** Sets a setting; with save it is also written to the settings store. */
    public static void putSetting(String key, String value, boolean save) {
        settings.put(key, value);
        if (save) {
            try {
                byte[] bytes = value.getBytes("UTF-8");
                AppServices.recordStore.saveEntry("settings", key, bytes, 0, bytes.length);
            } catch (Throwable t) {
            }
        }
    }

    public static void putSetting(int key, String value, boolean save) {
        putSetting(String.valueOf(key), value, save);
    }

    /** Shutdown: ends the MIDlet. */
    public static void release() {
        Browser.exit();
    }
}
