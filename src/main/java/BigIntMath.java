/**
 * Unsigned multi-word arithmetic on int arrays of 32-bit words, most significant first. squareMod
 * multiplies into a double-width buffer with multiplyInto and reduces it in place with reduce, a
 * bitwise long division that shifts the divisor with shiftInto, compares with compareBigInts and
 * subtracts with subtractShifted.
 */
public class BigIntMath {

    /**
     * Returns the difference in significant word counts when they differ; otherwise the sign of
     * the first differing unsigned word, -1 if A is smaller and 0 otherwise, so only the test >= 0
     * is meaningful.
     */
    private static int compareBigInts(int numA, int[] dataA, int numB, int[] dataB) {
        int offA = dataA.length - firstNonZero(numA, dataA);
        int offB = dataB.length - firstNonZero(numB, dataB);
        if(dataA.length - offA != dataB.length - offB) return dataA.length - offA - (dataB.length - offB);
        while(true) {
            if(offA >= dataA.length - 1) return (int)((dataA[offA] & 4294967295L) - (dataB[offB] & 4294967295L) >> 63);
            if(dataA[offA] != dataB[offB]) break;
            offA++;
            offB++;
        }
        return (int)((dataA[offA] & 4294967295L) - (dataB[offB] & 4294967295L) >> 63);
    }

    // Computes base^3 mod modulus.
    public static int[] squareMod(int[] base, int[] modulus) {
        // product holds 2 * modulus.length words, so base must be at most modulus.length words
        // long; a shorter base is widened to modulus.length words. The remainder fits in the low
        // words.
        int[] wide = new int[modulus.length];
        System.arraycopy(base, 0, wide, modulus.length - base.length, base.length);
        base = wide;
        int[] result = new int[modulus.length];
        int[] product = new int[modulus.length * 2];
        multiplyInto(product, base, base);
        reduce(product, modulus);
        System.arraycopy(product, product.length - result.length, result, 0, result.length);
        // multiplyInto adds into dest, so the buffer must be zero before the second product,
        // result times base.
        for(int k = 0; k < product.length; k++) product[k] = 0;
        multiplyInto(product, result, base);
        reduce(product, modulus);
        System.arraycopy(product, product.length - result.length, result, 0, result.length);
        return result;
    }

    private static int[] multiplyInto(int[] dest, int[] multiplier, int[] multiplicand) {
        for(int hi = multiplicand.length - 1; hi >= 0; hi--) {
            long mulUnsigned = multiplicand[hi] & 4294967295L;
            long carry = 0;
            for(int fi = multiplier.length - 1; fi >= 0; fi--) {
                long mulUnsigned2 = multiplier[fi] & 4294967295L;
                // a·b plus a word plus carry stays below 2^64, so the long may look negative but
                // >>> and the int cast treat it as unsigned; dest needs multiplier.length +
                // multiplicand.length words.
                carry += mulUnsigned * mulUnsigned2 + (dest[hi + fi + 1] & 4294967295L);
                dest[hi + fi + 1] = (int) carry;
                carry >>>= 32;
            }
            dest[hi] = (int) carry;
        }
        return dest;
    }

    /**
     * Subtracts B from A in place, aligned at the least significant word, with A ≥ B checked by
     * the caller; borrow is 0 or -1 from the sign bit and the second loop carries it upward.
     */
    private static void subtractShifted(int numA, int[] dataA, int numB, int[] dataB) {
        int offA = dataA.length - 1;
        int offB = dataB.length - 1;
        long borrow = 0;
        long diff;
        do {
            diff = (dataA[offA] & 4294967295L) - (dataB[offB--] & 4294967295L) + borrow;
            dataA[offA--] = (int) diff;
            borrow = diff >> 63;
        } while(offB >= numB);
        while(offA >= numA && diff < 0) {
            diff = (dataA[offA] & 4294967295L) + borrow;
            dataA[offA--] = (int) diff;
        }
    }

    private static void reduce(int[] dividend, int[] divisor) {
        int shiftedNumDivisor = dividend.length - firstNonZero(0, dividend);
        int numDiv = divisor.length - firstNonZero(0, divisor);
        // Both start values are indices of the first nonzero word, so numNum is how many more
        // significant words the dividend has; if negative the loop never runs and the dividend is
        // already the remainder.
        int numNum = dividend.length - shiftedNumDivisor - (divisor.length - numDiv);
        int[] shifted = new int[(divisor.length - numDiv) + numNum];
        for(int s = 32 * numNum; s >= 0; s--) {
            int pos = shiftInto(numDiv, divisor, s, shifted);
            // Shifts run from high to low, so words after the new value were never written and
            // stay zero, and stale words before pos are skipped because both helpers start at pos.
            while(compareBigInts(shiftedNumDivisor, dividend, pos, shifted) >= 0) {
                subtractShifted(shiftedNumDivisor, dividend, pos, shifted);
            }
        }
    }

    /**
     * Returns the count of words from the first nonzero one at or after off, e.g. 2 for [0,0,5,7]
     * with off 0, and 0 when all are zero.
     */
    private static int firstNonZero(int off, int[] data) {
        while(data[off] == 0) {
            off++;
            if(off == data.length) return 0;
        }
        return data.length - off;
    }

    private static int shiftInto(int src, int[] srcData, int totalShift, int[] dest) {
        int wordShift = totalShift >>> 5;
        int bitShift = totalShift & 31;
        int srcLen = srcData.length - src;
        int destPos;
        if(bitShift == 0) {
            System.arraycopy(srcData, src, dest, dest.length - srcLen - wordShift, srcLen);
        } else {
            int invShift = 32 - bitShift;
            int overflow = srcData[src] >>> invShift;
            // Bits pushed out of the top word take one extra word: shifting [0x80000001] by 1
            // writes 1 then 2 and returns dest.length - 2.
            if(overflow != 0) wordShift++;
            destPos = dest.length - srcLen - wordShift;
            if(overflow != 0) dest[destPos++] = overflow;
            int prev = srcData[src];
            for(int i = src + 1; i < srcData.length; i++) {
                int cur = srcData[i];
                dest[destPos++] = (prev << bitShift) | (cur >>> invShift);
                prev = cur;
            }
            dest[destPos] = srcData[srcLen + src - 1] << bitShift;
        }
        return dest.length - srcLen - wordShift;
    }
}
