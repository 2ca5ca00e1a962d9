import static org.junit.Assert.*;

import org.junit.Test;

public class TextHelpersTest {

    @Test
    public void wildcardTrailingPartMatchesAtTheEnd() {
        assertTrue(WildcardMatcher.matches("abxab", "*ab"));
        assertTrue(WildcardMatcher.matches("xABAB", "*AB"));
        assertFalse(WildcardMatcher.matches("abcabc", "abc"));
        assertTrue(WildcardMatcher.matches("Hello World", "h*o w*"));
        assertFalse(WildcardMatcher.matches("hello", "*x*"));
        assertTrue(WildcardMatcher.matches("a*b", "a\\*b"));
        assertFalse(WildcardMatcher.matches("axb", "a\\*b"));
        assertTrue(WildcardMatcher.matchesSingleWildcard("Name", "n?me"));
        assertFalse(WildcardMatcher.matchesSingleWildcard("Names", "n?me"));
    }

    @Test
    public void jsonEscapeAcceptsNullAndQuotes() {
        StringEscaper json = StringEscaper.getInstance();
        assertEquals("", json.escape(null));
        assertEquals("a\\\"b\\\\c\\u000a", json.escape("a\"b\\c\n"));
    }

    @Test
    public void base64RoundTripAndBadCharacter() {
        byte[] data = { 0, (byte) 0xff, 'A', 'B', (byte) 0x80 };
        String text = Base64Codec.encode(data, 0, data.length);
        assertEquals("AP9BQoA=", text);
        assertArrayEquals(data, Base64Codec.decode(text));
        assertNull(Base64Codec.decode("AP9B$oA="));
    }

    @Test
    public void tokensSplitAtSemicolonOrNewline() {
        TokenReader reader = new TokenReader("a;b\nc");
        assertEquals("a", reader.next());
        assertEquals("b", reader.next());
        assertEquals("c", reader.next());
        assertFalse(reader.hasNext());
        reader = new TokenReader("x\ny;z");
        assertEquals("x", reader.next());
        assertEquals("y", reader.next());
        assertEquals("z", reader.next());
        assertNull(reader.next());
    }
}
