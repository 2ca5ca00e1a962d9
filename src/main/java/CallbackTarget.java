import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * One connection to the proxy server, at the address of the setting "proxy", serving one
 * ResourceReader. The server speaks first with its credential (int64 timestamp, its RSA modulus and
 * the signature of both by the trusted key of the setting "trusted-key", each a u16 word count and
 * the words); the client answers with a version byte, the connection counter and its encrypted
 * secret. Both sides then exchange frames: u16 length, the payload under RC4, 8 bytes of HMAC;
 * length 0 ends a response. The first frame from the client is the request: u8 kind, UTF url,
 * int hash, int resume offset, UTF session value, UTF form data, u16 view width (state[0x26], the width
 * a page is laid out at), and for a reply the int id, status and type bytes and UTF text.
 */
public class CallbackTarget implements Loader, Runnable {

    /** Session values by layout id: entry [1] is the value set by the server's header 'K'. */
    public static Hashtable sessions = new Hashtable();

    private static PageCipherState security;
    private static final Layout layout = new Layout(0);

    /** Per-connection keys, written by PageCipherState.prepare. */
    public byte[] buffer = new byte[1024];
    public Hmac macA;
    public Hmac macB;
    public RC4Cipher cipherA;
    public RC4Cipher cipherB;

    private final ResourceReader reader;
    private TcpSocket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private byte[] frame = new byte[0];
    private int framePos;
    private boolean ended;
    private boolean closed;

    static {
        sessions.put(new Integer(layout.getId()), new Object[2]);
    }

    private CallbackTarget(ResourceReader reader) {
        this.reader = reader;
    }

    /** Builds a reader for the request in the tables and starts it. */
    public static ResourceReader openReader(Object[] tables, int[] state, int hash) {
        return start(new ResourceReader(tables, state, hash));
    }

    /** Builds a prefetched reader that carries a bridge reply and starts it. */
    public static ResourceReader openReplyReader(Object[] tables, int[] state, int hash, int id,
            byte status, byte type, String text) {
        return start(new ResourceReader(tables, state, hash, id, status, type, text));
    }

    private static ResourceReader start(ResourceReader reader) {
        new Thread(new CallbackTarget(reader)).start();
        return reader;
    }

    /** Closes the reader and its connection. */
    public static void release(ResourceReader reader, boolean failed) {
        CallbackTarget target = reader.getCallback();
        reader.cancel();
        reader.fail(0);
        if (target != null) {
            target.close();
        }
    }

    /** The session changed: later requests carry it. */
    public static void notifyChange(int session) {
    }

    /** Checks the server's credential again; an expired one is dropped. */
    static synchronized void checkCredential() {
        if (security != null) {
            security.loadState();
        }
    }

    /** The secure state over the trusted key of the settings, or null without one. */
    private static synchronized PageCipherState security() {
        if (security == null) {
            String key = DeviceBase.getSetting("trusted-key");
            if (key.length() == 0) {
                return null;
            }
            byte[] bytes = DeviceBase.decodeHex(key);
            security = new PageCipherState(DeviceBase.toInts(bytes, 0, bytes.length));
        }
        return security;
    }

    /** Connects, agrees the keys, sends the request, then serves the reader. */
    public void run() {
        try {
            socket = new TcpSocket("socket://" + DeviceBase.getSetting("proxy"), true);
            in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
            PageCipherState state = security();
            if (state == null) {
                throw new IOException("no trusted key");
            }
            long timestamp = in.readLong();
            int[] modulus = readWords();
            int[] signature = readWords();
            int counter;
            byte[] secret;
            synchronized (CallbackTarget.class) {
                if (state.pageData == null || !sameWords(state.pageData, modulus)) {
                    state.reset();
                    state.timestamp = timestamp;
                    state.pageData = modulus;
                    state.pageOffsets = signature;
                }
                state.loadState();
                counter = state.prepare(this);
                secret = state.cipherText;
            }
            if (counter < 0) {
                throw new IOException("server key refused");
            }
            out.writeByte(1);
            out.writeInt(counter);
            out.writeShort(secret.length);
            out.write(secret);
            writeFrame(request());
            if (reader.isPrefetched()) {
                close();
                return;
            }
            reader.setCallback(this, 0);
            if (reader.getFlags()[29] == 4) {
                listen();
            }
        } catch (Throwable t) {
            reader.fail(1);
            close();
        }
        if (!reader.isPrefetched() && reader.getFlags()[29] == 4) {
            // The bridge listens again once its connection is gone.
            DeviceBase.waitFor(this, 5000);
            PlaybackService.getInstance().refresh();
        }
    }

    /** The bridge: each frame is a message for PlaybackService.parseMessage. */
    private void listen() throws IOException {
        try {
            while (readFrame()) {
                PlaybackService.getInstance().parseMessage(this, frame, 0);
            }
        } finally {
            release(reader, false);
        }
    }

    private byte[] request() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(bytes);
        Object[] tables = reader.getTables();
        int[] flags = reader.getFlags();
        String session = (String) ((Object[]) sessions.get(new Integer(layout.getId())))[1];
        request.writeByte(flags[29]);
        request.writeUTF(tables[0x35] == null ? "" : (String) tables[0x35]);
        request.writeInt(reader.getHashValue());
        request.writeInt(flags[37]);
        request.writeUTF(session == null ? "" : session);
        request.writeUTF(tables[0x36] == null ? "" : (String) tables[0x36]);
        request.writeShort(flags[0x26]);
        if (reader.isPrefetched()) {
            request.writeInt(reader.getRecordSize());
            request.writeByte(reader.getVersion());
            request.writeByte(reader.getSubtype());
            request.writeUTF(reader.getName() == null ? "" : reader.getName());
        }
        return bytes.toByteArray();
    }

    private int[] readWords() throws IOException {
        int[] words = new int[in.readUnsignedShort()];
        for (int i = 0; i < words.length; i++)
            words[i] = in.readInt();
        return words;
    }

    private static boolean sameWords(int[] a, int[] b) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return false;
        return true;
    }

    private void writeFrame(byte[] payload) throws IOException {
        byte[] mac = new byte[8];
        macA.update(payload, 0, payload.length);
        macA.doFinal(mac, 0, 8);
        cipherA.process(payload, 0, payload.length);
        out.writeShort(payload.length);
        out.write(payload);
        out.write(mac);
        out.flush();
    }

    /** Reads the next frame into frame; false at the end of the response. */
    private boolean readFrame() throws IOException {
        int length = in.readUnsignedShort();
        if (length == 0) {
            return false;
        }
        byte[] payload = new byte[length];
        byte[] mac = new byte[8];
        byte[] expected = new byte[8];
        in.readFully(payload);
        in.readFully(mac);
        cipherB.process(payload, 0, length);
        macB.update(payload, 0, length);
        macB.doFinal(expected, 0, 8);
        for (int i = 0; i < 8; i++)
            if (mac[i] != expected[i])
                throw new IOException("bad frame");
        frame = payload;
        framePos = 0;
        return true;
    }

    /** Fills the reader's published buffer from the response; -1 at its end. */
    public void process(ResourceReader reader) throws IOException {
        if (framePos == frame.length && !ended) {
            ended = !readFrame();
        }
        if (ended) {
            reader.complete(-1);
            return;
        }
        int n = Math.min(reader.getLength(), frame.length - framePos);
        System.arraycopy(frame, framePos, reader.getBuffer(), reader.getOffset(), n);
        framePos += n;
        reader.complete(n);
    }

    public boolean isPrefetched() {
        return reader.isPrefetched();
    }

    public boolean isClosed() {
        return closed;
    }

    public Layout getLayout() {
        return layout;
    }

    /** A stream fed from this connection waits for more input. */
    public void waitForInput(boolean block) {
        if (block && !closed) {
            DeviceBase.waitFor(this, 1000);
        }
    }

    /** Sends a bridge reply on a connection of its own. */
    public void sendReply(int id, byte status, byte type, String text) {
        int[] state = new int[94];
        state[29] = 4;
        DeviceBase.reset();
        openReplyReader(new Object[94], state, 0, id, status, type, text);
    }

    private void close() {
        closed = true;
        DeviceBase.closeQuietly(in);
        DeviceBase.closeQuietly(out);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable t) {
        }
        DeviceBase.notifyWaiters(this);
    }
}
