/**
 * Holds key material, a timestamp and page data. loadState checks a padded block recovered by
 * BigIntMath.squareMod against a SHA-256 digest of the timestamp and pageData, then builds
 * cipherText from a randomly padded block. Once cipherText exists, prepare hands a target two
 * HMACs and two RC4 ciphers keyed from the cipher's random stream, and returns a running counter.
 * reset discards the loaded data and reloads iv from the first 8 key bytes.
 */
class PageCipherState {

    int[] pageOffsets;

    final int[] sizes;

    long timestamp;

    byte[] pendingData;

    int[] pageData;

    byte[] cipherText;

    private CipherWrapper cipher = new CipherWrapper();

    byte[] iv;

    byte[] keyBytes;

    private int counter;

    static byte[] EMPTY = new byte[0];

    public PageCipherState(int[] sizes) {
        pendingData = new byte[0];
        iv = new byte[8];
        keyBytes = new byte[32];
        this.sizes = sizes;
    }

    synchronized void reset() {
        pageData = null;
        pageOffsets = null;
        cipherText = null;
        System.arraycopy(keyBytes, 0, iv, 0, 8);
    }

    /**
     * Returns -1 until loadState has built cipherText. The counter's two bytes are encrypted into
     * the buffer, then four fillRandom draws key macA, macB (each fed iv), cipherA and cipherB.
     * Each RC4 cipher is run over the first 1024 buffer bytes, and the first call after a load
     * returns 0.
     */
    synchronized int prepare(CallbackTarget target) {
        if (cipherText == null) {
            return -1;
        }

        byte[] openBuf = target.buffer;
        openBuf[0] = (byte) (counter >> 8);
        openBuf[1] = (byte) (counter & 0xff);
        cipher.encryptBlock(openBuf, 0, 2);
        cipher.fillRandom(openBuf, 0);
        target.macA = new Hmac(openBuf, 0, 32);
        target.macA.update(iv, 0, 8);
        cipher.fillRandom(openBuf, 0);
        target.macB = new Hmac(openBuf, 0, 32);
        target.macB.update(iv, 0, 8);
        cipher.fillRandom(openBuf, 0);
        target.cipherA = new RC4Cipher(openBuf, 32);
        target.cipherA.process(openBuf, 0, 1024);
        cipher.fillRandom(openBuf, 0);
        target.cipherB = new RC4Cipher(openBuf, 32);
        target.cipherB.process(openBuf, 0, 1024);
        return counter++;
    }

    /**
     * Expired when the timestamp is past or more than 1814400000 ms ahead; always false while
     * expiryEnabled is off.
     */
    boolean isExpired() {
        if (!DeviceBase.expiryEnabled) {
            return false;
        }
        return timestamp < System.currentTimeMillis() ||
               timestamp - 1814400000L > System.currentTimeMillis();
    }

    synchronized void loadState() {
        if (!isExpired() && pageData != null) {
            if (pageOffsets != null) {
                Sha256Digest digest = new Sha256Digest();
                byte[] randomBytes = DeviceBase.toBytes(BigIntMath.squareMod(pageOffsets, sizes));
                // The block must be 0, 1, then 0xFF bytes (-1 as byte), then 0 before the last 32
                // bytes; any mismatch resets.
                if (randomBytes[0] != 0 || randomBytes[1] != 1 || randomBytes[randomBytes.length - 32 - 1] != 0) {
                    reset();
                    return;
                }
                for (int c = 2; c < randomBytes.length - 32 - 1; c++) {
                    if (randomBytes[c] != -1) {
                        reset();
                        return;
                    }
                }
                // The digest covers the timestamp's high and low halves and then pageData. It is
                // written over the block's start and compared with the block's last 32 bytes.
                digest.update((int) (timestamp >> 32));
                digest.update((int) timestamp);
                digest.update(DeviceBase.toBytes(pageData), 0, pageData.length * 4);
                digest.doFinal(randomBytes, 0);
                for (int c = 0; c < 32; c++) {
                    if (randomBytes[c] != randomBytes[c + randomBytes.length - 32]) {
                        reset();
                        return;
                    }
                }
                // Clearing pageOffsets makes later calls skip verification.
                pageOffsets = null;
                if (DeviceBase.tables[1] != null) {
                    DeviceBase.deleteTable("md");
                }
            }

            if (cipherText == null) {
                CipherWrapper decrypter = DeviceBase.newCipher(keyBytes);
                byte[] bytes = new byte[pageData.length * 4];
                // Each padding byte is redrawn until it is nonzero; the byte at length-33 is then
                // overwritten with the 0 separator.
                for (int c = 2; c < bytes.length - 32; c++) {
                    while (bytes[c] == 0) {
                        decrypter.fillRandom(bytes, c);
                    }
                }
                bytes[0] = 0;
                bytes[1] = 2;
                bytes[bytes.length - 32 - 1] = 0;
                // The last 32 bytes are drawn randomly, then passed through this object's cipher
                // and the decrypter, both using decryptBlock.
                decrypter.fillRandom(bytes, bytes.length - 32);
                cipher.decryptBlock(bytes, bytes.length - 32, 32);
                decrypter.decryptBlock(bytes, bytes.length - 32, 32);
                cipherText = DeviceBase.toBytes(BigIntMath.squareMod(
                        DeviceBase.toInts(bytes, 0, bytes.length), pageData));
                counter = 0;
            }
            return;
        }
        reset();
    }
}
