import java.io.InputStream;

public class UrlFetcher implements Runnable {
    private String url;

    UrlFetcher(String url) {
        this.url = url;
    }

    public void run() {
        try {
            HttpConnection2 httpConnection = HttpConnectionImpl.open(this.url, null, "GET");
            DeviceBase.closeQuietly((InputStream) httpConnection.openDataInputStream());
            int responseCode = httpConnection.getResponseCode();
            if (responseCode < 301 || responseCode > 303) {
                if (responseCode != 307) {
                    httpConnection.close();
                    return;
                }
            }
            // follow the redirect
            this.url = httpConnection.getHeaderField("Location");
            run();
            httpConnection.close();
        } catch (Throwable throwable) {}
    }
}
