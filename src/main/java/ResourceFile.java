/*
 * Loads a bundle of named sections holding string key/value pairs, followed by named images stored
 * as length-prefixed bytes that are decoded into Image2 objects. Lookups find the section, then
 * the key, and fall back to the default when either is absent; getImage uses the stored value as
 * an image name. isValid checks raw bytes against a stricter form of the same layout without
 * building anything: each key must be known and its value well formed, each image name a key
 * refers to must be present, and no bytes may follow the last image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

class ResourceFile {

    static boolean isValid(byte[] data) {
        // Any exception, such as an index error on truncated data, counts as invalid.
        try {
            return checkFormat(data);
        } catch (Throwable t) {
            return false;
        }
    }

    ResourceFile(DataInputStream in) throws IOException {
        if (in.readInt() != 0x53503130) {
            // A wrong four-byte header throws Error, not IOException.
            throw new Error("unknown version");
        }

        short numSections = in.readShort();
        for (int i = 0; i < numSections; i++) {
            Hashtable table = new Hashtable();
            // A repeated section name replaces the earlier table.
            sections.put(in.readUTF(), table);
            short numFields = in.readShort();
            for (int j = 0; j < numFields; j++) {
                String key = in.readUTF();
                String value = in.readUTF();
                table.put(key, value);
            }
        }

        short numImages = in.readShort();
        for (int i = 0; i < numImages; i++) {
            String resource = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            // An image that fails to decode is left out, so getImage later returns null for it.
            try {
                Image2 img = ImageToolkit.decoder.decodeBytes(data, 0, data.length, true);
                images.put(resource, img);
            } catch (Throwable e) {
            }
        }
    }

    String getValue(String section, String name) {
        return getValue(section, name, null);
    }

    String getValue(String section, String name, String defaultValue) {
        Hashtable table = (Hashtable)sections.get(section);
        if (table == null) {
            return defaultValue;
        }
        String s = (String)table.get(name);
        return (s != null) ? s : defaultValue;
    }

    CssLength getCssLength(String section, String name, CssLength defaultValue) {
        Hashtable table = (Hashtable)sections.get(section);
        if (table == null) {
            return defaultValue;
        }
        String s = (String)table.get(name);
        // The value is parsed on every call, so a malformed stored value throws
        // NumberFormatException here.
        return (s != null) ? new CssLength(s) : defaultValue;
    }

    int getHexInt(String section, String name, int defaultValue) {
        Hashtable table = (Hashtable)sections.get(section);
        if (table == null) {
            return defaultValue;
        }
        String s = (String)table.get(name);
        // Parsed as hex without a prefix: "ff0000" gives 16711680, and values above 7fffffff
        // throw.
        return (s != null) ? Integer.parseInt(s, 16) : defaultValue;
    }

    Image2 getImage(String section, String name) {
        String val = getValue(section, name);
        if (val == null) {
            return null;
        }
        // The value is an image name, looked up among the decoded images.
        return (Image2)images.get(val);
    }

    private static boolean isHexValue(String val) {
        try {
            Integer.parseInt(val, 16);
            return true;
        } catch (NumberFormatException nf) {
            return false;
        }
    }

    private static boolean isDimension(String val) {
        try {
            new CssLength(val);
            return true;
        } catch (NumberFormatException nf) {
            return false;
        }
    }

    private static boolean checkFormat(byte[] data) {
        int p = 0;

        if (Utf8Codec.readInt(data, p) != 0x53503130) {
            return false;
        }
        p += 4;

        int numSections = Utf8Codec.readUnsignedShort(data, p);
        p += 2;
        // Out-parameter: each readToken stores in pp[0] the position just past the token it read.
        int[] pp = new int[1];

        Hashtable resources = new Hashtable();
        for (int i = 0; i < numSections; i++) {
            // The returned position becomes the start of the field count, so it lies past the
            // section name; a negative result means no name was found.
            int p2 = DeviceBase.indexOfToken(data, p, data.length - p);
            if (p2 < 0) {
                return false;
            }
            p = p2;
            int numFields = Utf8Codec.readUnsignedShort(data, p);
            p += 2;
            for (int j = 0; j < numFields; j++) {
                String key = DeviceBase.readToken(data, p, data.length - p, pp);
                if (key == null) {
                    return false;
                }
                p2 = pp[0];
                String val;
                // Accepts only color (hex), vpos, width and edge (lengths), and bitmap, empty and
                // full (image names); any other key fails.
                if (key.equals("color")) {
                    val = DeviceBase.readToken(data, p2, data.length - p2, pp);
                    if (val == null || !isHexValue(val)) {
                        return false;
                    }
                    p = pp[0];
                } else if (key.equals("vpos") || key.equals("width")
                        || key.equals("edge")) {
                    val = DeviceBase.readToken(data, p2, data.length - p2, pp);
                    if (val == null || !isDimension(val)) {
                        return false;
                    }
                    p = pp[0];
                } else if (key.equals("bitmap") || key.equals("empty")
                        || key.equals("full")) {
                    val = DeviceBase.readToken(data, p2, data.length - p2, pp);
                    if (val == null) {
                        return false;
                    }
                    // Remembered so that each named image can be checked off below.
                    resources.put(val, val);
                    p = pp[0];
                } else {
                    return false;
                }
            }
        }

        int numImages = Utf8Codec.readUnsignedShort(data, p);
        p += 2;

        for (int i = 0; i < numImages; i++) {
            String resource = DeviceBase.readToken(data, p, data.length - p, pp);
            if (resource == null) {
                return false;
            }
            p = pp[0];
            int size = Utf8Codec.readInt(data, p);
            p += 4;
            if (!DeviceBase.checkBlock(data, p, size)) {
                return false;
            }
            p += size;
            // Images that no key names are allowed; a name left in the table means a referenced
            // image is absent.
            resources.remove(resource);
        }

        if (!resources.isEmpty()) {
            return false;
        }

        // Trailing bytes make the data invalid.
        return p == data.length;
    }

    private Hashtable sections = new Hashtable();
    private Hashtable images = new Hashtable();
}
