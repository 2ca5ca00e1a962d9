import java.util.Vector;

/**
 * Plain data holder. entries is a shared static list of CacheEntry objects.
 */
public class CacheEntry
{
    public int size;

    // Vector of CacheEntry objects
    public static Vector entries;

    public String path;

    public String name;
    public byte[] data;
}
