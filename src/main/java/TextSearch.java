/*
 * Finds a pattern, ignoring case, in the text tags of a TileLayer, including matches that run on
 * into following text tags. search visits each 'T' tag, skips tags whose 't' attribute is "s" and
 * tries a match at every character index. matchFrom extends a match into the next tag when needed,
 * and collectMatches turns a success into one row per tag, sized with font metrics. buildIndex
 * then groups the rows by tag offset for getMatches. matchFrom and collectMatches read the tagPos,
 * charIndex and curX/curY fields that search sets for the tag where a match starts.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class TextSearch {
    /**
     * Each element is one match: an int[][] with one row per tag it covers, laid out as in
     * makeMatch.
     */
    private Vector results = new Vector();
    /**
     * Maps an Integer tag offset to a Vector of the rows from every match that touches that tag.
     */
    private Hashtable index = new Hashtable();
    private TileLayer layer;
    private int tagPos;
    private int charIndex;

    // we build an index to easily get the matches for a specific word
    private void buildIndex() {
        Enumeration e = results.elements();
        while (e.hasMoreElements()) {
            int[][] match = (int[][])e.nextElement();
            for (int i = 0; i < match.length; i++) {
                int[] o = match[i];

                Integer key = new Integer(o[0]);
                if (index.containsKey(key)) {
                    ((Vector)index.get(key)).addElement(o);
                } else {
                    Vector v = new Vector();
                    v.addElement(o);
                    index.put(key, v);
                }
            }
        }
    }

    private int[] makeMatch(int tagOffset, int start, int length, int offsetX, int offsetY, int width, int height,
            int baseX, int baseY, int resultIndex) {
        return new int[] { tagOffset, start, length, offsetX, offsetY, width, height, baseX, baseY, resultIndex };
    }

    Vector getMatches(int i) {
        return (Vector)index.get(new Integer(i));
    }

    int[][] getResult(int i) {
        return (int[][])results.elementAt(i);
    }

    int count() {
        return results.size();
    }

    /**
     * Layout position of the current tag; it is kept between calls and passed to findTag as the
     * starting coordinates.
     */
    private int curX = 0, curY = 0;

    public void search(TileLayer layer, int offset, String text) {
        this.layer = layer;

        int[] pp = { curX, curY, 0, 0 };
        tagPos = layer.findTag('T', offset, pp);
        while (tagPos != -1) {
            curX = pp[0];
            curY = pp[1];

            boolean ignore = false;
            // Here every attribute is a one-byte code, a two-byte length and that many bytes; the
            // string follows the last attribute.
            int p = tagPos + 17;
            for (int n = layer.readUByte(p++); n > 0; n--) {
                int attr = layer.readUByte(p++);
                if (attr == 't' && layer.readStr(p).equals("s")) {
                    ignore = true;
                }
                p += 2 + layer.readUShortAt(p);
            }
            String str = layer.readStr(p);
            // This is -1 unless the record right after this string is another text tag, so a match
            // can only continue into an immediately following text tag.
            int nextTagPos = nextTagAfter(p);

            charIndex = 0;
            while (!ignore && charIndex < str.length()) {
                // Trying every index means overlapping occurrences each give a result; the current
                // result count becomes its index, and depth starts at one tag.
                int[][] match = matchFrom(text, tagPos, charIndex, str, curX, curY, nextTagPos,
                        results.size(), 1);
                if (match != null) {
                    results.addElement(match);
                }
                charIndex++;
            }

            p = p + 2 + layer.readUShortAt(p);
            tagPos = layer.findTag('T', p, pp);
        }

        buildIndex();
    }

    /**
     * @return position of next tag after position p, or -1 if there's none
     */
    private int nextTagAfter(int p) {
        int newP = p + 2 + layer.readUShortAt(p);
        if (newP < layer.size() && layer.readUByte(newP) == 'T') {
            return newP;
        } else {
            return -1;
        }
    }

    boolean hasResults() {
        return results.size() > 0;
    }

    int[][] matchFrom(String pattern, int tagPos, int charIndex, String str, int x, int y, int nextTagPos,
            int index, int depth) {
        // The remaining text is str from charIndex on: in "hello" at index 3 the pattern "lo" fits
        // here, but "lo w" must continue into the next tag.
        if (pattern.length() <= str.length() - charIndex) {
            // easy, the whole pattern lies within one tag
            if (str.regionMatches(true, charIndex, pattern, 0, pattern.length())) {
                // Passes the fields for the tag and index where the whole match began, and this
                // call's tagPos and end index as where it ends; depth becomes the number of rows.
                return collectMatches(this.tagPos, this.charIndex, curX, curY, tagPos,
                        charIndex + pattern.length(), index, depth);
            }
            return null;
        }

        // failed early, no next tag
        if (nextTagPos == -1) {
            return null;
        }

        // does the rest of this tag's text match the start of the pattern?
        if (!str.regionMatches(true, charIndex, pattern, 0, str.length() - charIndex)) {
            return null;
        }

        // the remaining pattern applies to the next tag
        int tagWidth = layer.readUShortAt(tagPos + 6);
        int tagHeight = layer.readInt24At(tagPos + 8);
        // The next tag's position is stored relative to this one, as a signed 16-bit x delta at +1
        // and a 24-bit y delta at +3; the shift pair sign-extends the y delta, so 0xFFFFFF gives
        // -1.
        int nextX = x + (short) layer.readUShortAt(nextTagPos + 1);
        int nextY = y + (layer.readInt24At(nextTagPos + 3) << 8 >> 8);
        int nextWidth = layer.readUShortAt(nextTagPos + 6);
        int nextHeight = layer.readInt24At(nextTagPos + 8);

        // skip the attributes of the next tag
        int p = nextTagPos + 17;
        for (int n = layer.readUByte(p++); n > 0; n--) {
            p++;
            p += layer.readUShortAt(p) + 2;
        }
        String nextStr = layer.readStr(p);
        int nextNextTagPos = nextTagAfter(p);

        // Example: str "foo" from index 0 with pattern "foo bar" needs a space at index 3 and text
        // after it, and then "bar" is matched in the next tag.
        if (LayoutWord.conflicts(x, y, tagWidth, tagHeight, nextX, nextY, nextWidth,
                nextHeight)) {
            // not adjacent on the same line: only a space in the pattern may bridge the gap
            if (pattern.charAt(str.length() - charIndex) != ' '
                    || pattern.length() <= str.length() - charIndex + 1) {
                return null;
            }
            return matchFrom(pattern.substring(str.length() - charIndex + 1), nextTagPos, 0, nextStr,
                    nextX, nextY, nextNextTagPos, index, depth + 1);
        } else {
            return matchFrom(pattern.substring(str.length() - charIndex), nextTagPos, 0, nextStr, nextX,
                    nextY, nextNextTagPos, index, depth + 1);
        }
    }

    int[][] collectMatches(int tagPos, int startIndex, int curX, int curY, int lastTagPos,
            int endIndex, int index, int patternLength) {
        // The last argument receives the depth from matchFrom, which is the number of tags the
        // match spans, so there is one row per tag.
        int[][] result = new int[patternLength][10];
        int resultIndex = 0;

        while (true) {
            int p = tagPos + 17;
            // An 'r' attribute clears wrap, and the single-tag x offset is then measured from the
            // right: tag width 100, offset 20 and match width 30 leave 50.
            int wrap = 1;
            for (int n = layer.readUByte(p++); n > 0; n--) {
                int attr = layer.readUByte(p++);
                if (attr == 'r') {
                    wrap = 0;
                }
                p += 2 + layer.readUShortAt(p);
            }
            String str = layer.readStr(p);

            // calculate offset of word on current line
            int numLines = 0;
            int lineStart = 0;
            // Counts the newlines before the match: in "ab", newline, "cd" with start 4, numLines
            // is 1 and lineStart is 3, so x is the width of "c" and y is one line height.
            for (int i = 0; i < startIndex; i++) {
                if (str.charAt(i) == '\n') {
                    numLines++;
                    lineStart = i + 1;
                }
            }
            int tagFont = layer.readUShortAt(tagPos + 15);
            int tagFontHeight = DeviceBase.lineHeight(tagFont);
            int offs = DeviceBase.stringWidth(tagFont, str.substring(lineStart, startIndex));

            // one tag or multiple
            if (tagPos == lastTagPos) {
                int tagWidth = DeviceBase.stringWidth(tagFont, str.substring(startIndex, endIndex));
                int leftOver = layer.readUShortAt(tagPos + 6) - offs - tagWidth;
                result[resultIndex] = makeMatch(tagPos, // offset
                        startIndex, // match start
                        endIndex - startIndex, // matched length within this tag
                        (wrap != 0) ? offs : leftOver, // x offset
                        tagFontHeight * numLines, // y offset
                        tagWidth, // width
                        tagFontHeight, // height
                        curX, curY, // base coordinates in layout
                        index);
                return result;
            } else {
                // An earlier tag in the match is matched to the end of its text; the next tag's
                // coordinates are derived as in matchFrom, and the start index resets to 0.
                int nextTagPos = nextTagAfter(p);
                int nextX = curX + (short) layer.readUShortAt(nextTagPos + 1);
                int nextY = curY + (layer.readInt24At(nextTagPos + 3) << 8 >> 8);

                int tagWidth = DeviceBase.stringWidth(tagFont,
                        str.substring(startIndex, str.length()));
                result[resultIndex] = makeMatch(tagPos, // offset
                        startIndex, // match start
                        str.length() - startIndex, // matched length within this tag
                        (wrap != 0) ? offs : 0, // x offset
                        tagFontHeight * numLines, // y offset
                        tagWidth, // width
                        tagFontHeight, // height
                        curX, curY, // base coordinates in layout
                        index);
                tagPos = nextTagPos;
                startIndex = 0;
                curX = nextX;
                curY = nextY;

                resultIndex++;
            }
        }
    }
}
