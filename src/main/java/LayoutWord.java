/**
 * Wraps one word record stored in a TileLayer at a byte offset, with its layout position kept
 * apart in x and y. Width, height, indent and text are read from the layer at fixed distances past
 * the offset. getNext and getPrevious ask the layer for the adjacent records, and the line and
 * neighbor searches walk those while comparing boxes. Text and chars are decoded once and cached;
 * decoding the text also sets noBreak, so canBreakAfter decodes first.
 */
class LayoutWord {
    private final TileLayer layer;
    private final int offset;
    private final int x, y;

    LayoutWord getNext() {
        return layer.findWordAt(offset, x, y);
    }

    int getOffset() {
        return offset;
    }

    LayoutWord(TileLayer layer, int offset, int x, int y) {
        this.layer = layer;
        this.offset = offset;
        this.x = x;
        this.y = y;
    }

    public String toString() {
        // Texts of seven or more characters show only their first five plus an ellipsis.
        return "offset=" + offset + " (\""
                + ((getText().length() < 7) ? getText()
                        : (getText().substring(0, 5) + "\u2026")) + "\")";
    }

    /**
     * True when the boxes share no row, or share rows but the left one's right edge is not exactly
     * the other's left edge: x=0, width=10 against x2=10 gives false, and against x2=12 gives
     * true.
     */
    static boolean conflicts(int x, int y, int width, int height, int x2, int y2, int width2,
            int height2) {
        if (!overlap1D(y, height, y2, height2)) {
            return true;
        }
        if (x < x2) {
            return x + width != x2;
        } else {
            return x != x2 + width2;
        }
    }

    static boolean overlap1D(int pos1, int len1, int pos2, int len2) {
        // Ranges are half-open, so touching ranges do not overlap: 0,10 against 10,5 gives false.
        return pos1 < pos2 + len2 && pos1 + len1 > pos2;
    }

    private String text = null;
    private char[] chars = null;

    char[] getChars() {
        if (chars == null) {
            chars = getText().toCharArray();
        }
        return chars;
    }

    LayoutWord getPrevious() {
        return layer.findLastWord(offset);
    }

    int compareOffset(LayoutWord o) {
        return getOffset() - o.getOffset();
    }

    int getY() {
        return y;
    }

    int getX() {
        return x;
    }

    int getWidth() {
        return layer.readUShortAt(offset + 6);
    }

    int getHeight() {
        return layer.readInt24At(offset + 8);
    }

    int getIndent() {
        return layer.readUShortAt(offset + 15);
    }

    String getText() {
        if (text == null) {
            // The attribute count sits 17 bytes past the record start; the attributes follow it,
            // and the string follows them.
            int p = offset + 17;
            // skip attributes
            for (int n = layer.readUByte(p++); n > 0; n--) {
                // An 'r' attribute takes two fixed bytes; any other attribute carries a two-byte
                // length and that many bytes, so p ends at the string.
                switch (layer.readUByte(p++)) {
                case 'r':
                    // marks the word as not breakable
                    noBreak = true;
                    p += 2;
                    break;
                default:
                    p = p + 2 + layer.readUShortAt(p);
                    break;
                }
            }
            text = layer.readStr(p);
        }
        return text;
    }

    boolean startsNonSpace() {
        // Reads the first character, so an empty text throws.
        return !DeviceBase.isWhitespace(getText().charAt(0));
    }

    private boolean noBreak = false;

    boolean canBreakAfter() {
        if (text == null) {
            getText(); // sets noBreak
        }
        return !noBreak;
    }

    boolean overlapsVertically(LayoutWord w) {
        return overlap1D(getY(), getHeight(), w.getY(), w.getHeight());
    }

    boolean isBelow(LayoutWord w) {
        return getY() > w.getY();
    }

    boolean overlapsWith(LayoutWord w) {
        return conflicts(getX(), getY(), getWidth(), getHeight(), w.getX(), w.getY(), w.getWidth(), w
                .getHeight());
    }

    boolean overlapsRegion(LayoutWord w) {
        return DeviceBase.intersects(getX(), getY(), getWidth(), getHeight(), w.getX(), w
                .getY(), w.getWidth(), w.getHeight());
    }

    boolean containsPoint(int x, int y) {
        return DeviceBase.intersects(x, y, 1, 1, getX(), getY(), getWidth(), getHeight());
    }

    boolean isAbove(LayoutWord w) {
        return getY() < w.getY();
    }

    boolean isLeftOf(LayoutWord w) {
        return getX() < w.getX();
    }

    boolean isRightOf(LayoutWord w) {
        return getX() > w.getX();
    }

    LayoutWord findNextLine() {
        // The next line starts at the first later word whose top is at or below this word's bottom
        // edge: y=20, height=10 needs a y of 30 or more.
        int maxY = getY() + getHeight();
        LayoutWord w = getNext();
        while (w != null) {
            if (w.getY() >= maxY) {
                return w;
            }
            w = w.getNext();
        }
        return null;
    }

    LayoutWord findPrevLine() {
        int minY = getY();
        LayoutWord w = getPrevious();
        while (w != null) {
            // Uses the last covered row, y+height-1: a word at y=10, height=10 ends on row 19,
            // which lies above a word starting at y=20.
            if (w.getY() + w.getHeight() - 1 < minY) {
                return w;
            }
            w = w.getPrevious();
        }
        return null;
    }

    LayoutWord getPreviousOnLine() {
        LayoutWord w = getPrevious();
        // Only a previous word sharing rows with this one counts as being on the same line.
        if (w != null && !overlapsVertically(w)) {
            w = null;
        }
        return w;
    }

    int getTextLimit(boolean vertical) {
        // Example: "ab" gives 2 horizontally and 1 vertically; " ab" gives 0 horizontally and 1
        // vertically.
        return getText().length() - getTextEnd(vertical);
    }

    int getTextEnd(boolean vertical) {
        if (startsNonSpace()) {
            return (vertical) ? 1 : 0;
        } // else
        return (vertical) ? getText().length() - 1 : getText().length();
    }

    LayoutWord findRightNeighbor() {
        LayoutWord w = getNext();
        // Only the directly following record is tried, then the directly preceding one; because &&
        // binds tighter than ||, a word anywhere lower down also qualifies.
        if (w != null && (w.overlapsVertically(this) && w.isRightOf(this) || w.isBelow(this))) {
            return w;
        }
        w = getPrevious();
        if (w != null && (w.overlapsVertically(this) && w.isRightOf(this) || w.isBelow(this))) {
            return w;
        }
        return null;
    }

    LayoutWord findLeftNeighbor() {
        LayoutWord w = getNext();
        if (w != null && (w.overlapsVertically(this) && w.isLeftOf(this) || w.isBelow(this))) {
            return w;
        }
        w = getPrevious();
        if (w != null && (w.overlapsVertically(this) && w.isLeftOf(this) || w.isBelow(this))) {
            return w;
        }
        return null;
    }

    LayoutWord findAboveNeighbor() {
        LayoutWord w = getNext();
        // Tries the same two candidates, accepting a word on the same rows to the left or any word
        // higher up.
        if (w != null && (w.overlapsVertically(this) && w.isLeftOf(this) || w.isAbove(this))) {
            return w;
        }
        w = getPrevious();
        if (w != null && (w.overlapsVertically(this) && w.isLeftOf(this) || w.isAbove(this))) {
            return w;
        }
        return null;
    }

    LayoutWord findBelowNeighbor() {
        LayoutWord w = getNext();
        if (w != null && (w.overlapsVertically(this) && w.isRightOf(this) || w.isAbove(this))) {
            return w;
        }
        w = getPrevious();
        if (w != null && (w.overlapsVertically(this) && w.isRightOf(this) || w.isAbove(this))) {
            return w;
        }
        return null;
    }
}
