/**
 * SHA-256 message digest.
 */
public class Sha256Digest {
    /**
     * Computes SHA-256 digests incrementally. Input bytes collect in a four-byte buffer; each full
     * big-endian word goes into schedule through processWord, and after 16 words processBlock
     * expands them to 64 and folds them into h0..h7. doFinal pads the message, stores the bit
     * length in the last word, runs the final block, writes the 32-byte hash big-endian and resets
     * for the next message. The round constants come from DeviceBase's hex and int helpers and are
     * indexed by round number 0..63 in processBlock.
     */
    private static final int[] ROUND_CONSTANTS = DeviceBase.toInts(DeviceBase.decodeHex("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"), 0, 256);
    
    private int        h0;
    private int        h1;
    private int        h2;
    private int        h3;
    private int        h4;
    private int        h5;
    private int        h6;
    private int        h7;
    /**
     * Holds the bytes of one 32-bit word; bufferOffset counts how many are filled.
     */
    private byte[] buffer = new byte[4];;
    private int      bufferOffset;
    /**
     * Counts every byte taken in, whether buffered or taken as a whole word, so doFinal can derive
     * the message length.
     */
    private int      byteCount;
    private int[] schedule = new int[64];
    /**
     * Number of message words in the current block; processWord compresses the block when it
     * reaches 16.
     */
    private int    wordIndex;
    
    public Sha256Digest() {
        reset();
    }
    
    public void update(byte b) {
        buffer[bufferOffset++] = b;
        if (bufferOffset == buffer.length) {
            processWord(buffer, 0);
            bufferOffset = 0;
        }
        byteCount++;
    }
    
    /**
     * Feeds the int as four bytes, high byte first.
     */
    public void update(int value) {
        update((byte)(value >>> 24));
        update((byte)(value >>> 16));
        update((byte)(value >>> 8));
        update((byte)(value));
    }
    
    /**
     * First drains a partly filled word byte by byte, then takes whole words straight from the
     * array, then buffers the rest. Because the middle loop needs more than four bytes left, the
     * last one to four bytes always go through update(byte). Example: 10 bytes with an empty
     * buffer are taken as two words (10, 6, then 2 left) and two bytes are buffered.
     */
    public void update(byte[] in, int inOff, int len) {
        while ((bufferOffset != 0) && (len > 0)) {
            update(in[inOff]);
            inOff++;
            len--;
        }
        while (len > buffer.length) {
            processWord(in, inOff);
            inOff += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }
        while (len > 0) {
            update(in[inOff]);
            inOff++;
            len--;
        }
    }
    
    /**
     * Restores the SHA-256 initial hash values and clears all partial input, so the object can
     * start a new message.
     */
    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0x00000000;
        }
        wordIndex = 0;
        for (int i = 0; i < schedule.length; i++) {
            schedule[i] = 0x00000000;
        }
        h0 = 0x6a09e667;
        h1 = 0xbb67ae85;
        h2 = 0x3c6ef372;
        h3 = 0xa54ff53a;
        h4 = 0x510e527f;
        h5 = 0x9b05688c;
        h6 = 0x1f83d9ab;
        h7 = 0x5be0cd19;
    }
    
    /** Pads the message, writes the 32-byte hash to out and resets the digest. */
    public void doFinal(byte[] out, int outOff) {
        // Captured before padding because the padding bytes go through update and raise byteCount.
        int bitLength = byteCount * 8;
        // The 0x80 marker is followed by zero bytes up to the next word boundary.
        update((byte)(0x00000080));
        while (bufferOffset != 0) {
            update((byte)(0x00000000));
        }
        processLength(bitLength);
        processBlock();
        putInt(h0, out, outOff);
        putInt(h1, out, outOff + 4);
        putInt(h2, out, outOff + 8);
        putInt(h3, out, outOff + 12);
        putInt(h4, out, outOff + 16);
        putInt(h5, out, outOff + 20);
        putInt(h6, out, outOff + 24);
        putInt(h7, out, outOff + 28);
        reset();
    }
    
    /**
     * Packs four bytes big-endian into the next schedule word.
     */
    protected void processWord(byte[] in, int inOff) {
        schedule[wordIndex++] = (
            ((in[inOff] & 0x000000FF) << 24)
            | ((in[inOff + 1] & 0x000000FF) << 16)
            | ((in[inOff + 2] & 0x000000FF) << 8)
            | (in[inOff + 3] & 0x000000FF));
        if (wordIndex == 16) {
            processBlock();
        }
    }
    
    /**
     * Rotations are written as (x >>> n) | (x << (32 - n)), the standard small sigma 0 of the
     * message schedule.
     */
    private static int smallSigma0(int x) {
        return ((x >>> 7) | (x << 25)) ^ ((x >>> 18) | (x << 14)) ^ (x >>> 3);
    }
    
    private static int smallSigma1(int x) {
        return ((x >>> 17) | (x << 15)) ^ ((x >>> 19) | (x << 13)) ^ (x >>> 10);
    }
    
    /**
     * Returns the big sigma 1 of e plus Ch(e, f, g), the two e-dependent terms of a round.
     */
    private static int sigma1AndCh(int e, int f, int g) {
        return (((e >>> 6) | (e << 26)) ^ ((e >>> 11) | (e << 21)) ^ ((e >>> 25) | (e << 7))) + ((e & f) ^ ((~e) & g));
    }
    
    /**
     * Returns the big sigma 0 of a plus Maj(a, b, c).
     */
    private static int sigma0AndMaj(int a, int b, int c) {
        return (((a >>> 2) | (a << 30)) ^ ((a >>> 13) | (a << 19)) ^ ((a >>> 22) | (a << 10))) + ((a & b) ^ (a & c) ^ (b & c));
    }
    
    private static void putInt(int val, byte[] out, int outOff) {
        out[outOff] = (byte) (val >>> 24);
        out[outOff + 1] = (byte) (val >>> 16);
        out[outOff + 2] = (byte) (val >>> 8);
        out[outOff + 3] = (byte) val;
    }
    
    /**
     * Words 14 and 15 must both be free for the length; word 14 stays zero because processBlock
     * clears the schedule. If the padded data reached word 15, the block is compressed first and
     * the length goes into a fresh block. Example: 55 bytes pad to 14 words and fit; 56 bytes pad
     * to 15 words and need a second block.
     */
    private void processLength(int bitLength) {
        if (wordIndex > 14) {
            processBlock();
        }
        schedule[15] = bitLength;
    }
    
    /** Expands the message schedule and runs the 64 compression rounds. */
    protected void processBlock() {
        // Expands the 16 message words into 64 words for the rounds.
        for (int t = 16; t <= 63; t++) {
            schedule[t] = smallSigma1(schedule[t - 2]) + schedule[t - 7] + smallSigma0(schedule[t - 15]) + schedule[t - 16];
        }
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int f = h5;
        int g = h6;
        int h = h7;
        // Eight passes of eight rounds each make 64 rounds; instead of moving values between a..h,
        // each round assigns the roles to different variables.
        for (int r = 0, t = 0; r < 8; r++) {
            h += sigma1AndCh(e, f, g) + ROUND_CONSTANTS[t] + schedule[t];
            t++;
            d += h;
            h += sigma0AndMaj(a, b, c);
            g += sigma1AndCh(d, e, f) + ROUND_CONSTANTS[t] + schedule[t];
            t++;
            c += g;
            g += sigma0AndMaj(h, a, b);
            f += sigma1AndCh(c, d, e) + ROUND_CONSTANTS[t] + schedule[t];
            t++;
            b += f;
            f += sigma0AndMaj(g, h, a);
            e += sigma1AndCh(b, c, d) + ROUND_CONSTANTS[t] + schedule[t];
            t++;
            a += e;
            e += sigma0AndMaj(f, g, h);
            d += sigma1AndCh(a, b, c) + ROUND_CONSTANTS[t] + schedule[t];
            t++;
            h += d;
            d += sigma0AndMaj(e, f, g);
            c += sigma1AndCh(h, a, b) + ROUND_CONSTANTS[t] + schedule[t];
            t++;
            g += c;
            c += sigma0AndMaj(d, e, f);
            b += sigma1AndCh(g, h, a) + ROUND_CONSTANTS[t] + schedule[t];
            t++;
            f += b;
            b += sigma0AndMaj(c, d, e);
            a += sigma1AndCh(f, g, h) + ROUND_CONSTANTS[t] + schedule[t];
            t++;
            e += a;
            a += sigma0AndMaj(b, c, d);
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        h5 += f;
        h6 += g;
        h7 += h;
        // Clearing words 0..15 is what gives later padding and the length block their zero words.
        wordIndex = 0;
        for (int i = 0; i < 16; i++) {
            schedule[i] = 0x00000000;
        }
    }
}
