/*
 * Part of the proxy server stand-in (ProxyServer): it fetches a local file or a page served on
 * this machine and lays out its text lines and links in the page-block format that TileLayer
 * reads. Plain text layout, not a browser engine.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;

public class PageLayout {

    /** The bytes of a file (a path or a file: URL) or of an http URL on this machine. */
    static byte[] fetch(String url) throws IOException {
        InputStream in;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            URL address = new URL(url);
            if (!InetAddress.getByName(address.getHost()).isLoopbackAddress())
                throw new IOException("not on this machine: " + url);
            in = address.openStream();
        } else {
            in = new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The page stream for a URL: one block, u24 length first. */
    static byte[] layout(String url) throws IOException {
        String text;
        try {
            text = new String(fetch(url), "UTF-8");
        } catch (IOException e) {
            text = "Cannot open " + url + ": " + e.getMessage();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(1);
        out.writeShort(240);
        u24(out, 0);
        out.writeShort(0);
        out.writeUTF(url);
        out.writeShort(0);
        out.writeUTF(url);
        out.writeUTF(url);
        out.writeByte(0);
        out.writeShort(0);
        u24(out, 0);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream blockOut = new DataOutputStream(block);
        u24(blockOut, 0);
        u24(blockOut, body.size());
        body.writeTo(blockOut);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream streamOut = new DataOutputStream(stream);
        u24(streamOut, block.size());
        block.writeTo(streamOut);
        return stream.toByteArray();
    }

    static void u24(DataOutputStream out, int value) throws IOException {
        out.writeByte(value >> 16);
        out.writeShort(value);
    }
}
