/*
 * Stand-in for the media device (MMAPI, javax.microedition.media), ahead of the host's Manager, which
 * gives no player for a locator and has no camera: players for file:, http: and capture://video
 * content that follow the Player states and post the PlayerListener events, a video control that
 * takes snapshots, with only the members the code calls. Playing is timed, not heard or seen.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://video"))
            return new DevicePlayer(null, "video/x-capture");
        if (!locator.startsWith("http:") && !locator.startsWith("file:"))
            throw new MediaException("Unsupported locator " + locator);
        InputStream in = new java.net.URL(locator).openStream();
        try {
            String lower = locator.toLowerCase();
            return createPlayer(in, lower.endsWith(".wav") ? "audio/x-wav" : lower.endsWith(".mpg") || lower.endsWith(".mp4")
                    ? "video/mpeg" : "application/octet-stream");
        } finally {
            in.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return new DevicePlayer(bytes.toByteArray(), type);
    }
}
