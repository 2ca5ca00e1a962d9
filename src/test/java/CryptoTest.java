/*
 * Compares the program's Sha256Digest and Hmac with the Java platform's SHA-256 and HmacSHA256,
 * and checks BigIntMath.squareMod against BigInteger.modPow with exponent 3. Numbers pass to
 * squareMod as arrays of 32-bit words built by words() and come back into bytes through
 * DeviceBase.toBytes.
 */
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void sha256AndHmacMatchTheStandard() throws Exception {
        // The message is 67 bytes, longer than one 64-byte SHA-256 block, so the digest must carry
        // its state across blocks.
        byte[] message = "The quick brown fox jumps over the lazy dog, twice over, for length".getBytes();
        Sha256Digest digest = new Sha256Digest();
        digest.update(message, 0, message.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(message), out);

        // A 32-byte key of 0, 7, 14 and so on, each cast to a byte.
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (i * 7);
        Hmac hmac = new Hmac(key, 0, 32);
        hmac.update(message, 0, message.length);
        hmac.doFinal(out, 0, 32);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        assertArrayEquals(mac.doFinal(message), out);
    }

    @Test
    public void squareModIsCubeModulo() {
        BigInteger m = new BigInteger("f123456789abcdef0123456789abcdef0123456789abcdef0123456789abcde5", 16);
        BigInteger b = new BigInteger("0fedcba9876543210fedcba9876543210fedcba9876543210fedcba98765432", 16);
        int[] r = BigIntMath.squareMod(words(b, 8), words(m, 8));
        assertEquals(b.modPow(BigInteger.valueOf(3), m), new BigInteger(1, DeviceBase.toBytes(r)));
        // a base shorter than the modulus, and a modulus with a leading zero word
        BigInteger small = new BigInteger("fedcba98765432100f", 16);
        // small is nine bytes, padded to three words, against an eight-word modulus.
        r = BigIntMath.squareMod(words(small, 3), words(m, 8));
        assertEquals(small.modPow(BigInteger.valueOf(3), m), new BigInteger(1, DeviceBase.toBytes(r)));
        // Nine words each, so the extra top word of both numbers is zero.
        r = BigIntMath.squareMod(words(b, 9), words(m, 9));
        assertEquals(b.modPow(BigInteger.valueOf(3), m), new BigInteger(1, DeviceBase.toBytes(r)));
    }

    /**
     * Right-aligns the magnitude bytes into n*4 bytes: for m, toByteArray yields 33 bytes (a
     * leading zero sign byte because the top bit is set) and only the last 32 are copied, while a
     * shorter value is padded with zeros in front.
     */
    private static int[] words(BigInteger v, int n) {
        byte[] raw = v.toByteArray();
        byte[] b = new byte[n * 4];
        int len = Math.min(raw.length, b.length);
        System.arraycopy(raw, raw.length - len, b, b.length - len, len);
        return DeviceBase.toInts(b, 0, b.length);
    }
}
