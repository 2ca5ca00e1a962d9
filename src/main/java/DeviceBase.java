/**
 * The static device and helper class: device detection fields, streams and resources, geometry
 * and text, arrays and bytes, tasks and settings. DeviceProfile extends it.
 */
public class DeviceBase {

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
}
