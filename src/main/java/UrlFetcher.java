/*
 * Requests url with GET, opens and closes the response stream without reading it, and for codes
 * 301 to 303 or 307 takes the Location header and runs again on it. The redirects field survives
 * the recursion, so the tenth redirect is still followed and the eleventh is not. Any Throwable
 * ends the run after a best-effort close.
 */
import javax.microedition.io.HttpConnection;

public class UrlFetcher implements Runnable {
    private String url;
    private int redirects;

    UrlFetcher(String url) {
        this.url = url;
    }

    public void run() {
        HttpConnection2 httpConnection = null;
        try {
            httpConnection = HttpConnectionImpl.open(this.url, null, "GET");
            DeviceBase.closeQuietly(httpConnection.openDataInputStream());
            int responseCode = httpConnection.getResponseCode();
            if (responseCode < HttpConnection.HTTP_MOVED_PERM || responseCode > HttpConnection.HTTP_SEE_OTHER) {
                if (responseCode != HttpConnection.HTTP_TEMP_REDIRECT) {
                    httpConnection.close();
                    return;
                }
            }
            // follow the redirect, at most 10 in a row, once this connection is closed
            this.url = httpConnection.getHeaderField("Location");
            httpConnection.close();
            if (++this.redirects <= 10) {
                run();
            }
        } catch (Throwable throwable) {
            // If open failed, httpConnection is null, and the inner catch absorbs that exception
            // too.
            try {
                httpConnection.close();
            } catch (Throwable closed) {}
        }
    }
}
