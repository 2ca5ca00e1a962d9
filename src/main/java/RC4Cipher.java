/**
 * RC4 stream cipher: process XORs the keystream into the data in place.
 */
public class RC4Cipher {
    private final byte[] s = new byte[256];
    private int i;
    private int j;

    public RC4Cipher(byte[] key, int keyLen) {
        for (int n = 0; n < 256; n++)
            s[n] = (byte) n;
        int k = 0;
        for (int n = 0; n < 256; n++) {
            // s holds signed bytes, so the sum can be negative; & 0xff still yields the right
            // index in 0..255. The key repeats every keyLen bytes.
            k = (k + s[n] + key[n % keyLen]) & 0xff;
            byte t = s[n];
            s[n] = s[k];
            s[k] = t;
        }
    }

    /**
     * i, j and s persist between calls, so consecutive calls continue one keystream.
     */
    public void process(byte[] data, int off, int len) {
        for (int n = off; n < off + len; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            byte t = s[i];
            s[i] = s[j];
            s[j] = t;
            data[n] ^= s[(s[i] + s[j]) & 0xff];
        }
    }
}
