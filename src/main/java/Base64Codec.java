/**
 * Converts between bytes and standard Base64 text. decode packs 6 bits per character into an
 * accumulator and emits a byte whenever 8 are held, while encode builds each 6-bit group one bit
 * at a time.
 */
class Base64Codec {

    static byte[] decode(String s) {
        byte[] workBuf = new byte[(s.length() * 3) / 4];
        int bitStore = 0, bitCnt = 0, writeIdx = 0;
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v;
            // Decoding stops at the first '='; any other character outside the alphabet,
            // whitespace included, makes the method return null.
            if(c >= 'A' && c <= 'Z') v = c - 65;
            else if(c >= 'a' && c <= 'z') v = c - 97 + 26;
            else if(c >= '0' && c <= '9') v = c - 48 + 52;
            else if(c == 43) v = 62;
            else if(c == 47) v = 63;
            else if(c == 61) break;
            else return null;
            bitStore = (bitStore << 6) | v;
            bitCnt += 6;
            if(bitCnt >= 8) {
                workBuf[writeIdx] = (byte)(bitStore >> (bitCnt - 8));
                // XOR clears the emitted bits; sign extension of bytes over 127 can leave bits set
                // above bitCnt, but later casts read only the 8 bits below it. "TWE=" yields 77
                // then 97.
                bitStore ^= workBuf[writeIdx++] << (bitCnt - 8);
                bitCnt -= 8;
            }
        }
        if(writeIdx == workBuf.length) return workBuf;
        byte[] out = new byte[writeIdx];
        System.arraycopy(workBuf, 0, out, 0, writeIdx);
        return out;
    }

    static String encode(byte[] src, int srcOff, int srcLen) {
        // Output is ceil(8·srcLen/6) characters padded to a multiple of four: 2 bytes give 3
        // characters and one '='; srcLen 0 gives an empty string.
        int numGroups = (srcLen * 4 + 2) / 3;
        int padBytes = (4 - (numGroups % 4)) % 4;
        byte[] outBuf = new byte[numGroups + padBytes];
        for(int g = 0; g < numGroups; g++) {
            int val = 0;
            for(int b = 0; b < 6; b++) {
                val <<= 1;
                int bitPos = g * 6 + b;
                int byteIdx = bitPos / 8;
                int srcVal = (byteIdx < srcLen) ? src[srcOff + byteIdx] : 0;
                val |= (srcVal >> (7 - bitPos % 8)) & 1;
            }
            char outCh;
            if(val < 26) outCh = (char)(65 + val);
            else if(val < 52) outCh = (char)(97 + (val - 26));
            else if(val < 62) outCh = (char)(48 + (val - 52));
            else if(val == 62) outCh = '+';
            else outCh = '/';
            outBuf[g] = (byte) outCh;
        }
        for(int g = 0; g < padBytes; g++) {
            outBuf[numGroups + g] = 61;
        }
        return new String(outBuf);
    }
}
