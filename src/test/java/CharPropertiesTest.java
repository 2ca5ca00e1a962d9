/*
 * Checks the character class, joining and newline lookups in CharProperties after its shipped
 * table is loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CharPropertiesTest {

    @Test
    public void classesComeFromTheShippedTable() {
        // loadTables must come first, since the lookups below read its table.
        CharProperties.loadTables();
        assertEquals(8, CharProperties.classOf('('));
        assertEquals(4, CharProperties.classOf(')'));
        assertEquals(0, CharProperties.classOf('a'));
        assertEquals(1, CharProperties.classOf('\u4e00'));
        assertEquals(4, CharProperties.classOf('\u3002'));
        assertEquals(0, CharProperties.classOf('\ue123'));
        // Two ideographs can be joined, while two Latin letters, or an ideograph followed by an
        // ideographic full stop, cannot.
        assertTrue(CharProperties.isJoinable('\u4e00', '\u4e01'));
        assertFalse(CharProperties.isJoinable('a', 'b'));
        assertFalse(CharProperties.isJoinable('\u4e00', '\u3002'));
        assertTrue(CharProperties.isNewline('\u2028'));
        assertFalse(CharProperties.isNewline(' '));
    }
}
