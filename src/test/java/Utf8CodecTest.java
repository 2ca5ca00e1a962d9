import static org.junit.Assert.*;

import org.junit.Test;

public class Utf8CodecTest {

    @Test
    public void fourByteSequencesAreValidAndDecodeToSurrogates() throws Exception {
        byte[] b = "a\uD83D\uDE00b".getBytes("UTF-8");
        assertTrue(Utf8Codec.isValid(b, 0, b.length));
        assertEquals("a\uD83D\uDE00b", Utf8Codec.decode(b, 0, b.length));
        assertFalse(Utf8Codec.isValid(new byte[] { (byte) 0xF8, (byte) 0x88, (byte) 0x80, (byte) 0x80 }, 0, 4));
        assertFalse(Utf8Codec.isValid(new byte[] { (byte) 0xC0, (byte) 0x80 }, 0, 2));
        assertFalse(Utf8Codec.isValid(new byte[] { (byte) 0xE2, (byte) 0x82 }, 0, 2));
    }

    @Test
    public void stringSizeFitsWhatWriteCharWrites() {
        String s = "\u0000A\u00e9\u20ac";
        byte[] b = new byte[16];
        int n = 0;
        for (int i = 0; i < s.length(); i++)
            n += Utf8Codec.writeChar(s.charAt(i), b, n);
        assertEquals(n, Utf8Codec.sizeOf(s));
        assertEquals(s, Utf8Codec.decode(b, 0, n));
    }
}
