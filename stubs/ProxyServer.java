/*
 * Stand-in for the proxy server, a small program of its own that runs on the host JVM. It speaks
 * the client's channel (see CallbackTarget) on a local port: it lays out the pages it is asked
 * for (PageLayout), serves download bytes, sends the bridge commands typed on its console and
 * prints each reply. Its keys are its own, made by `ProxyServer --keys FILE`; the client trusts
 * the root modulus that the server prints at start (the client setting "trusted-key").
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Vector;

public class ProxyServer {
    private static final BigInteger THREE = BigInteger.valueOf(3);

    private final BigInteger rootModulus;
    private final BigInteger rootPrivate;
    private final BigInteger modulus;
    private final BigInteger privateExponent;
    private final ServerSocket server;
    private final Vector listeners = new Vector();
    private final PrintStream log;
    private int nextId = 1;

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--keys")) {
            FileOutputStream out = new FileOutputStream(args[1]);
            newKeys(1024).store(out, "proxy stand-in keys: root and server RSA, e = 3");
            out.close();
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9081;
        Properties keys = new Properties();
        FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/proxy-keys.properties");
        keys.load(in);
        in.close();
        ProxyServer proxy = new ProxyServer(keys, port, System.out);
        System.out.println("proxy on 127.0.0.1:" + port + ", trusted-key " + proxy.trustedKey());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;)
            if (line.trim().length() > 0)
                System.out.println("sent as request " + proxy.send(line.trim()));
    }

    /** Root and server key pairs with public exponent 3. */
    static Properties newKeys(int bits) {
        Properties keys = new Properties();
        SecureRandom random = new SecureRandom();
        for (int k = 0; k < 2; k++) {
            BigInteger p = prime(bits / 2, random), q = prime(bits / 2, random);
            BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
            String name = k == 0 ? "root" : "server";
            keys.setProperty(name + ".modulus", p.multiply(q).toString(16));
            keys.setProperty(name + ".private", THREE.modInverse(phi).toString(16));
        }
        return keys;
    }

    private static BigInteger prime(int bits, SecureRandom random) {
        while (true) {
            BigInteger p = BigInteger.probablePrime(bits, random);
            if (p.mod(THREE).intValue() == 2)
                return p;
        }
    }

    ProxyServer(Properties keys, int port, PrintStream log) throws IOException {
        rootModulus = new BigInteger(keys.getProperty("root.modulus"), 16);
        rootPrivate = new BigInteger(keys.getProperty("root.private"), 16);
        modulus = new BigInteger(keys.getProperty("server.modulus"), 16);
        privateExponent = new BigInteger(keys.getProperty("server.private"), 16);
        this.log = log;
        server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true)
                        new Thread(new Session(server.accept())).start();
                } catch (IOException e) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** The modulus the client must trust, in hex. */
    String trustedKey() {
        return toHex(words(rootModulus, wordCount(rootModulus)));
    }

    void close() throws IOException {
        server.close();
    }

    /**
     * Sends a console line, "command key=value ...", to the listening clients as a bridge message;
     * a value may be quoted. Returns the request id.
     */
    synchronized int send(String line) throws IOException {
        int id = nextId++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Vector words = split(line);
        out.writeInt(id);
        out.writeUTF((String) words.elementAt(0));
        for (int i = 1; i < words.size(); i++) {
            String word = (String) words.elementAt(i);
            int eq = word.indexOf('=');
            out.writeUTF(eq < 0 ? word : word.substring(0, eq));
            out.writeUTF(eq < 0 ? "" : word.substring(eq + 1));
        }
        out.writeShort(0);
        out.writeShort(0);
        byte[] message = bytes.toByteArray();
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                try {
                    ((Session) listeners.elementAt(i)).writeFrame(message);
                } catch (IOException e) {
                    listeners.removeElementAt(i--);
                }
            }
        }
        return id;
    }

    private static Vector split(String line) {
        Vector words = new Vector();
        StringBuffer word = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (word.length() > 0)
                    words.addElement(word.toString());
                word.setLength(0);
            } else {
                word.append(c);
            }
        }
        return words;
    }

    static int wordCount(BigInteger n) {
        return (n.bitLength() + 31) / 32;
    }

    static int[] words(BigInteger value, int count) {
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[count * 4];
        int len = Math.min(raw.length, bytes.length);
        System.arraycopy(raw, raw.length - len, bytes, bytes.length - len, len);
        return DeviceBase.toInts(bytes, 0, bytes.length);
    }

    static String toHex(int[] words) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < words.length; i++)
            hex.append(Long.toHexString(0x100000000L + (words[i] & 0xffffffffL)).substring(1));
        return hex.toString();
    }

    /** The credential: timestamp, modulus and the root's signature over SHA-256 of both. */
    byte[] credential(long timestamp) throws IOException {
        int[] serverWords = words(modulus, wordCount(modulus));
        Sha256Digest digest = new Sha256Digest();
        digest.update((int) (timestamp >> 32));
        digest.update((int) timestamp);
        digest.update(DeviceBase.toBytes(serverWords), 0, serverWords.length * 4);
        byte[] block = new byte[wordCount(rootModulus) * 4];
        block[1] = 1;
        for (int i = 2; i < block.length - 33; i++)
            block[i] = (byte) 0xff;
        digest.doFinal(block, block.length - 32);
        BigInteger signature = new BigInteger(1, block).modPow(rootPrivate, rootModulus);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(timestamp);
        writeWords(out, serverWords);
        writeWords(out, words(signature, wordCount(rootModulus)));
        return bytes.toByteArray();
    }

    private static void writeWords(DataOutputStream out, int[] words) throws IOException {
        out.writeShort(words.length);
        for (int i = 0; i < words.length; i++)
            out.writeInt(words[i]);
    }

    /** One client connection. */
    class Session implements Runnable {
        private final Socket socket;
        private DataInputStream in;
        private DataOutputStream out;
        private Hmac macA, macB;
        private RC4Cipher cipherA, cipherB;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                out.write(credential(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
                out.flush();
                in.readUnsignedByte();
                int counter = in.readInt();
                byte[] secret = new byte[in.readUnsignedShort()];
                in.readFully(secret);
                deriveKeys(counter, secret);
                serve(new DataInputStream(new java.io.ByteArrayInputStream(readFrame())));
            } catch (Exception e) {
                log.println("connection: " + e);
            } finally {
                synchronized (listeners) {
                    if (!listeners.contains(this))
                        close();
                }
            }
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        /** The keys of PageCipherState.prepare, from the secret the client encrypted for us. */
        private void deriveKeys(int counter, byte[] secret) throws IOException {
            byte[] block = new BigInteger(1, secret).modPow(privateExponent, modulus).toByteArray();
            byte[] key = new byte[32];
            System.arraycopy(block, block.length - 32, key, 0, 32);
            byte[] pad = new byte[32];
            Sha256Digest digest = new Sha256Digest();
            digest.update(new byte[32], 0, 32);
            digest.doFinal(pad, 0);
            for (int i = 0; i < 32; i++)
                key[i] ^= pad[i];
            byte[] buffer = new byte[1024];
            byte[] iv = new byte[8];
            buffer[0] = (byte) (counter >> 8);
            buffer[1] = (byte) counter;
            CipherWrapper cipher = new CipherWrapper(key);
            cipher.encryptBlock(buffer, 0, 2);
            cipher.fillRandom(buffer, 0);
            macA = new Hmac(buffer, 0, 32);
            macA.update(iv, 0, 8);
            cipher.fillRandom(buffer, 0);
            macB = new Hmac(buffer, 0, 32);
            macB.update(iv, 0, 8);
            cipher.fillRandom(buffer, 0);
            cipherA = new RC4Cipher(buffer, 32);
            cipherA.process(buffer, 0, 1024);
            cipher.fillRandom(buffer, 0);
            cipherB = new RC4Cipher(buffer, 32);
            cipherB.process(buffer, 0, 1024);
        }

        private byte[] readFrame() throws IOException {
            byte[] payload = new byte[in.readUnsignedShort()];
            byte[] mac = new byte[8];
            byte[] expected = new byte[8];
            in.readFully(payload);
            in.readFully(mac);
            cipherA.process(payload, 0, payload.length);
            macA.update(payload, 0, payload.length);
            macA.doFinal(expected, 0, 8);
            if (!java.util.Arrays.equals(mac, expected))
                throw new IOException("bad frame");
            return payload;
        }

        synchronized void writeFrame(byte[] payload) throws IOException {
            payload = (byte[]) payload.clone();
            byte[] mac = new byte[8];
            if (payload.length > 0) {
                macB.update(payload, 0, payload.length);
                macB.doFinal(mac, 0, 8);
                cipherB.process(payload, 0, payload.length);
            }
            out.writeShort(payload.length);
            out.write(payload);
            if (payload.length > 0)
                out.write(mac);
            out.flush();
        }

        /** Sends bytes as frames, then the end of the response. */
        private void respond(byte[] data) throws IOException {
            for (int off = 0; off < data.length; off += 4096) {
                byte[] part = new byte[Math.min(4096, data.length - off)];
                System.arraycopy(data, off, part, 0, part.length);
                writeFrame(part);
            }
            writeFrame(new byte[0]);
        }

        private void serve(DataInputStream request) throws IOException {
            int kind = request.readUnsignedByte();
            String url = request.readUTF();
            request.readInt();
            int offset = request.readInt();
            request.readUTF();
            String data = request.readUTF();
            int width = request.readUnsignedShort();
            if (kind == 4 && request.available() > 0) {
                int id = request.readInt();
                int status = request.readByte();
                int type = request.readByte();
                log.println("reply " + id + " status " + status + " type " + type + ": " + request.readUTF());
            } else if (kind == 4) {
                synchronized (listeners) {
                    listeners.addElement(this);
                }
            } else if (kind == 2) {
                byte[] file = PageLayout.fetch(url);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeInt(file.length);
                bytes.write(file, Math.min(offset, file.length), file.length - Math.min(offset, file.length));
                respond(bytes.toByteArray());
            } else if (data.length() > 0) {
                respond(PageLayout.submit(url, data, width, log));
            } else {
                respond(PageLayout.layout(url, width));
            }
        }
    }
}
