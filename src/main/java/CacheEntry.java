import java.util.Vector;

/**
 * Plain data holder. entries is a shared static list of CacheEntry objects.
 */
public class CacheEntry
{
    public int index;

    // Vector of CacheEntry objects
    public static Vector entries;

    public String url;

    public String name;
    public byte[] data;
}
