import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client's channel against the proxy stand-in, on this machine. */
public class ChannelTest {
    private static ProxyServer proxy;
    /**
     * Collects the proxy's output; the bridge test searches it for reply lines.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeClass
    public static void startProxy() throws Exception {
        proxy = new ProxyServer(ProxyServer.newKeys(1024), 19081, new PrintStream(log, true));
        System.setProperty("proxy", "127.0.0.1:19081");
        System.setProperty("trusted-key", proxy.trustedKey());
    }

    @AfterClass
    public static void stopProxy() throws IOException {
        proxy.close();
    }

    /**
     * Fills the three slots this request uses, kind, offset and URL, leaves the rest empty, and
     * keys the request with Urls.hash(url, null), which is just url.hashCode().
     */
    private static ResourceReader request(int kind, String url, int offset) {
        Object[] tables = new Object[94];
        int[] state = new int[94];
        state[29] = kind;
        state[37] = offset;
        tables[0x35] = url;
        DeviceBase.reset();
        return CallbackTarget.openReader(tables, state, Urls.hash(url, null));
    }

    @Test
    public void aPageBlockArrivesAndTheStreamEnds() throws Exception {
        ResourceReader reader = request(1, "no-such-file.html", 0);
        DataInputStream in = new DataInputStream(reader);
        // The block length is 24 bits, big-endian: one unsigned byte shifted left by 16 joined
        // with an unsigned short.
        int length = in.readUnsignedByte() << 16 | in.readUnsignedShort();
        byte[] block = new byte[length];
        in.readFully(block);
        // Even for a file that does not exist a block comes back; its first three bytes hold 0 and
        // the next three the count of bytes after that six-byte head, and then the stream ends.
        assertEquals(0, Utf8Codec.readMedium(block, 0));
        assertEquals(block.length - 6, Utf8Codec.readUnsignedMedium(block, 3));
        assertEquals(-1, in.read());
        reader.close();
    }

    @Test
    public void downloadsResumeFromTheirOffset() throws Exception {
        java.io.File file = java.io.File.createTempFile("download", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write("0123456789".getBytes());
        out.close();
        // Kind 2 with offset 4 on a ten-byte file: the stream opens with the full size 10 as an
        // int, then only the six bytes from offset 4, "456789", then end of stream.
        DataInputStream in = new DataInputStream(request(2, file.getPath(), 4));
        assertEquals(10, in.readInt());
        byte[] rest = new byte[6];
        in.readFully(rest);
        assertEquals("456789", new String(rest));
        assertEquals(-1, in.read());
    }

    @Test
    public void bridgeMessagesRunAndTheirRepliesGoBack() throws Exception {
        PlaybackService.getInstance().refresh();
        // Keeps sending the echo every 50 ms, up to 100 times, while send returns a positive id
        // and the text has not yet shown up in the log.
        for (int i = 0; i < 100 && proxy.send("debug.echo text=\"hello there\"") > 0 && log.toString().indexOf("hello there") < 0; i++)
            Thread.sleep(50);
        assertTrue(log.toString(), log.toString().indexOf("status 0 type 1: hello there") >= 0);
        // An unknown command is answered too, with status 5 and a type 1 message naming it, under
        // the id that send returned.
        int id = proxy.send("no.such.command");
        for (int i = 0; i < 100 && log.toString().indexOf("reply " + id) < 0; i++)
            Thread.sleep(50);
        assertTrue(log.toString(), log.toString().indexOf("reply " + id + " status 5 type 1: Unknown command: no.such.command") >= 0);
    }
}
