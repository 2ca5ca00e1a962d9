/**
 * The request key of a URL.
 */
public class Urls {

    /** A hash of the URL and the data sent with it (null for none). */
    public static int hash(String url, String data) {
        int hash = url == null ? 0 : url.hashCode();
        return data == null ? hash : hash * 31 + data.hashCode();
    }
}
