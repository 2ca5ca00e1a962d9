public class Hmac {
    private Sha256Digest digest = new Sha256Digest();
    private byte[] ipad, opad, innerHash;

    public Hmac(byte[] key, int offset, int length) {
        ipad = new byte[64];
        opad = new byte[64];
        innerHash = new byte[32];

        // Key is stored as two copies: ipad and opad, each = key XOR 0x36 / 0x5c
        System.arraycopy(key, offset, opad, 0, length);
        System.arraycopy(key, offset, ipad, 0, length);
        for (int i = 0; i < 64; i++) {
            ipad[i] ^= 0x36;
            opad[i] ^= 0x5c;
        }
        // Start the inner hash (H(ipad_key || message))
        digest.update(ipad, 0, 64);
    }

    public void update(int value) {
        digest.update(value);
    }

    public void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    // Complete HMAC: H(opad_key || inner_hash(ipad_key || message))
    public void doFinal(byte[] output, int offset, int length) {
        digest.doFinal(innerHash, 0);      // inner hash = H(ipad_key || message)
        digest.update(opad, 0, 64);        // feed opad_key into outer hash
        digest.update(innerHash, 0, 32);   // feed inner hash into outer hash
        digest.doFinal(innerHash, 0);      // outer hash result
        System.arraycopy(innerHash, 0, output, offset, length);
        digest.update(ipad, 0, 64);        // reset digest for reuse
    }
}
