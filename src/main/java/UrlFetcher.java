import java.io.InputStream;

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
            DeviceBase.closeQuietly((InputStream) httpConnection.openDataInputStream());
            int responseCode = httpConnection.getResponseCode();
            if (responseCode < 301 || responseCode > 303) {
                if (responseCode != 307) {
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
            try {
                httpConnection.close();
            } catch (Throwable closed) {}
        }
    }
}
