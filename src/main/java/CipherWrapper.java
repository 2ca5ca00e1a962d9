/**
 * The channel's keyed generator over SHA-256. fillRandom outputs the next state; encryptBlock
 * restarts the state from the key and the block, so the keys drawn after it depend only on both;
 * decryptBlock decrypts a key block in place with a pad made from the key and takes the result as
 * the new key.
 */
public class CipherWrapper {
    private static int seedCount;

    private final byte[] key = new byte[32];
    private byte[] state = new byte[32];

    public CipherWrapper() {
        seed();
    }

    public CipherWrapper(byte[] key32) {
        System.arraycopy(key32, 0, key, 0, 32);
        seed();
    }

    /** Starts the state from the key, the time and the heap, so fillRandom differs per run. */
    private void seed() {
        Sha256Digest digest = new Sha256Digest();
        digest.update(key, 0, 32);
        long now = System.currentTimeMillis();
        digest.update((int) (now >> 32));
        digest.update((int) now);
        digest.update((int) Runtime.getRuntime().freeMemory());
        digest.update(new Object().hashCode());
        digest.update(++seedCount);
        digest.doFinal(state, 0);
    }

    /** Writes 32 bytes at off. */
    public void fillRandom(byte[] out, int off) {
        Sha256Digest digest = new Sha256Digest();
        digest.update(state, 0, 32);
        digest.doFinal(state, 0);
        System.arraycopy(state, 0, out, off, 32);
    }

    public void encryptBlock(byte[] data, int off, int len) {
        Sha256Digest digest = new Sha256Digest();
        digest.update(key, 0, 32);
        digest.update(data, off, len);
        digest.doFinal(state, 0);
        for (int n = 0; n < len; n++)
            data[off + n] ^= state[n % 32];
    }

    public void decryptBlock(byte[] data, int off, int len) {
        byte[] pad = new byte[32];
        Sha256Digest digest = new Sha256Digest();
        digest.update(key, 0, 32);
        digest.doFinal(pad, 0);
        for (int n = 0; n < len; n++)
            data[off + n] ^= pad[n % 32];
        System.arraycopy(data, off, key, 0, Math.min(len, 32));
    }
}
