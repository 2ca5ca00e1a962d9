/*
 * Checks the client's secure channel against a local ProxyServer. The helper state reads a
 * credential the proxy issues for a timestamp into a PageCipherState built from the proxy's
 * trusted key. The first test then expects cipherText to be set only for an intact signature
 * inside the time window. A second test prepares 257 targets from one state and compares their
 * cipher output. A third compresses data with java.util.zip and reads it back through
 * DeflateInputStream, first whole and then in 46-byte pieces.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.Deflater;

import org.junit.Test;

public class SecureChannelTest {

    /**
     * Reads an unsigned 16-bit count and then that many big-endian 32-bit ints; a count of 0 gives
     * an empty array.
     */
    private static int[] words(DataInputStream in) throws Exception {
        int[] words = new int[in.readUnsignedShort()];
        for (int i = 0; i < words.length; i++)
            words[i] = in.readInt();
        return words;
    }

    /** A state holding the credential the stand-in signs for timestamp, flipped in one bit if asked. */
    private static PageCipherState state(ProxyServer proxy, long timestamp, boolean badSignature) throws Exception {
        // The proxy hands out its trusted key as hex; every byte of it is packed into ints for the
        // state.
        byte[] key = DeviceBase.decodeHex(proxy.trustedKey());
        PageCipherState state = new PageCipherState(DeviceBase.toInts(key, 0, key.length));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(proxy.credential(timestamp)));
        // The credential must be read in this fixed order: a long timestamp, then the page data
        // words, then the page offset words. Reading any field early would misalign every later
        // one.
        state.timestamp = in.readLong();
        state.pageData = words(in);
        state.pageOffsets = words(in);
        if (badSignature)
            state.pageOffsets[5] ^= 0x100;
        // loadState runs only after every field is set. The tests then read cipherText: non-null
        // for an accepted credential, null for a rejected one.
        state.loadState();
        return state;
    }

    @Test
    public void theServerKeyIsCheckedAgainstTheTrustedKeyAndItsTimeWindow() throws Exception {
        // Each test builds fresh 1024-bit keys and listens on its own port (19082 here, 19083
        // below), and closes the proxy in finally even when an assertion fails.
        ProxyServer proxy = new ProxyServer(ProxyServer.newKeys(1024), 19082, System.out);
        try {
            long now = System.currentTimeMillis();
            // Only the first case is expected to pass: one hour ahead with an intact signature. A
            // flipped bit, a time one second past, and a time 22 days ahead (1,900,800,000 ms) are
            // each expected to give null.
            assertNotNull(state(proxy, now + 3600000L, false).cipherText);
            assertNull(state(proxy, now + 3600000L, true).cipherText);
            assertNull(state(proxy, now - 1000L, false).cipherText);
            assertNull(state(proxy, now + 22L * 24 * 3600000L, false).cipherText);
        } finally {
            proxy.close();
        }
    }

    @Test
    public void eachConnectionGetsItsOwnKeys() throws Exception {
        ProxyServer proxy = new ProxyServer(ProxyServer.newKeys(1024), 19083, System.out);
        try {
            PageCipherState state = state(proxy, System.currentTimeMillis() + 3600000L, false);
            byte[][] streams = new byte[257][];
            // prepare is expected to return 0 for the first target and one more for each later
            // target. After 257 calls the counter has passed 255 and needs a second byte.
            for (int counter = 0; counter < 257; counter++) {
                CallbackTarget target = newTarget();
                assertEquals(counter, state.prepare(target));
                streams[counter] = new byte[16];
                // Each target's cipherA runs over a new zeroed 16-byte array, and the result is
                // kept so that targets can be compared.
                target.cipherA.process(streams[counter], 0, 16);
            }
            assertFalse(java.util.Arrays.equals(streams[0], streams[1]));
            // Counters 0 and 256 (0x100) share their low byte, so equal output here would mean
            // only the low byte reaches the key.
            assertFalse("the counter's high byte counts", java.util.Arrays.equals(streams[0], streams[256]));
        } finally {
            proxy.close();
        }
    }

    private static CallbackTarget newTarget() throws Exception {
        // The constructor taking a ResourceReader is looked up and opened with setAccessible. The
        // null is wrapped in an Object[] so that newInstance gets one null argument, not a null
        // argument array.
        java.lang.reflect.Constructor c = CallbackTarget.class.getDeclaredConstructor(ResourceReader.class);
        c.setAccessible(true);
        return (CallbackTarget) c.newInstance(new Object[] { null });
    }

    @Test
    public void aDeflatedStreamInflates() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 251 < 100 ? 'a' + i % 7 : i * 31);
        // Level 9 with nowrap true writes raw deflate data, with no zlib header or checksum.
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(data);
        deflater.finish();
        byte[] packed = new byte[6000];
        int n = deflater.deflate(packed);

        DeflateInputStream inflater = new DeflateInputStream();
        byte[] out = new byte[data.length];
        inflater.setOutput(out);
        inflater.setInput(packed, 0, n);
        // A read with a null buffer is expected to inflate into the array given to setOutput and
        // return the byte count. A later read() is expected to give -1 at the end.
        assertEquals(data.length, inflater.read(null, 0, out.length));
        assertArrayEquals(data, out);
        assertEquals(-1, inflater.read());

        // read in pieces: a copy and the end are still pending when all input is taken
        data = new byte[198];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 13 < 9 ? 'a' + i % 3 : 'x');
        deflater.reset();
        deflater.setInput(data);
        deflater.finish();
        n = deflater.deflate(packed);
        inflater = new DeflateInputStream();
        inflater.setOutput(new byte[data.length]);
        inflater.setInput(packed, 0, n);
        int total = 0, read;
        // Each read gives at most 46 bytes, so 198 bytes take four full reads (184) and one of 14.
        // The loop stops on 0 or -1, and the test expects -1.
        while ((read = inflater.read(null, 0, 46)) > 0)
            total += read;
        assertEquals(data.length, total);
        assertEquals(-1, read);
    }
}
