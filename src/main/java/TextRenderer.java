/*
 * Renders text from a bitmap font image. The first instance loads the shared width tables from
 * resource 0; each instance takes the bold or regular table, turns its font image into per-pixel
 * gray levels and lays the glyphs out left to right in rows. Measuring sums table widths through
 * mapChar; drawing first picks a per-color slot with selectCache, then getGlyph tints a whole
 * glyph row once per color and drawChar copies one glyph's region from it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TextRenderer implements FontMetrics {
    private int width;
    private ImageDecoder decoder;
    private static int tableSize;
    private byte lineHeight;
    private static boolean extendedFont;
    private int slotsPerCache;
    private int[] alphaLevels;
    private byte extraSpacing;
    private static byte[] widthTableA;
    private static byte[] widthTableB;
    private boolean bold;
    private int height;
    private byte[] activeWidths;
    private byte[] columnOffsets;
    private byte[] rowIndices;
    private byte[] pixelLevels;
    private int cacheSize;
    private CacheSlot[] cacheSlots;
    private int cacheIndex;
    private CacheSlot currentSlot;
    private static byte regularLineHeight;
    private static byte boldLineHeight;
    private static int regularRows;
    private static int boldRows;
    private static int[] scratchBuffer = null;

    /**
     * Returns a table index: codes 32–255 map to 0–223, so space is 0; with the extended font
     * 'А'–'я' map to 224–287 and the letters below to 288–297. The later char literals are index
     * numbers, e.g. '‘' gives 'q', index 113, which char 145 also uses; anything else takes
     * tableSize - 1.
     */
    private static char mapChar(char ch) {
        if(ch >= 32 && ch <= 255) return (char)(ch - 32);
        if(ch >= 'А' && ch <= 'я' && extendedFont) return (char)(ch - 816);
        char res = 0;
        if(extendedFont) {
            switch(ch) {
                case 'Ё': res = 'Ġ'; break;
                case 'ё': res = 'ġ'; break;
                case 'І': res = 'Ĩ'; break;
                case 'і': res = 'ĩ'; break;
                case 'Ї': res = 'Ģ'; break;
                case 'ї': res = 'ģ'; break;
                case 'Ў': res = 'Ĥ'; break;
                case 'ў': res = 'ĥ'; break;
                case '\u0490': res = '\u0126'; break;
                case '\u0491': res = '\u0127'; break;
            }
        }
        if(res != 0) return res;
        switch(ch) {
            case '‘':  return 'q';
            case '’':  return 'r';
            case '“':  return 's';
            case '”':  return 't';
            case '–':  return 'v';
            case '—':  return 'w';
            case '…':  return 'e';
            case '\u201e':  return 'i';
            case '\u2030':  return 'h';
            case '€':  return 'f';
            case '†':  return 'g';
            case '•':  return 'u';
            case '™':  return 'j';
            default:   return (char)(tableSize - 1);
        }
    }

    public final short lineHeightShort() { return lineHeight; }
    public int getAscent() { return lineHeight; }

    public TextRenderer(boolean bold, ImageDecoder decoder) throws IOException {
        this.decoder = decoder;
        this.bold = bold;
        if(widthTableA == null) {
            DataInputStream in = null;
            try {
                in = DeviceBase.openResource(0);
                // The resource holds, in order, the extended flag, regular line height and row
                // count, regular width deltas, then bold line height, row count and deltas.
                extendedFont = in.readByte() > 0;
                tableSize = extendedFont ? 299 : 225;
                byte[] tempA = new byte[tableSize];
                byte[] tempB = new byte[tableSize];
                short cumulative = 0;
                regularLineHeight = in.readByte();
                regularRows = in.readByte();
                // Regular widths are running sums and bold widths add a delta to each: deltas 5,
                // 1, -2 give 5, 6, 4.
                for(int i = 0; i < tableSize; i++) tempA[i] = (byte)(cumulative += in.readByte());
                boldLineHeight = in.readByte();
                boldRows = in.readByte();
                for(int i = 0; i < tableSize; i++) tempB[i] = (byte)(tempA[i] + in.readByte());
                widthTableA = tempA;
                widthTableB = tempB;
            } finally {
                DeviceBase.closeQuietly(in);
            }
        }
        Image2 image = null;
        if(bold) {
            // A failed image load is ignored; the constructor then returns with only widths set,
            // so measuring works while cacheSlots stays null.
            try { image = DeviceBase.createImage(2, false); } catch(Throwable t) {}
            activeWidths = widthTableB;
            extraSpacing = 0;
            lineHeight = boldLineHeight;
            slotsPerCache = boldRows;
            cacheSize = 4;
        } else {
            try { image = DeviceBase.createImage(3, false); } catch(Throwable t) {}
            activeWidths = widthTableA;
            extraSpacing = 0;
            lineHeight = regularLineHeight;
            slotsPerCache = regularRows;
            cacheSize = 7;
        }
        if(image == null) return;
        width = image.getWidth();
        height = image.getHeight();
        cacheSlots = new CacheSlot[cacheSize];
        for(int i = 0; i < cacheSize; i++) cacheSlots[i] = new CacheSlot();
        cacheIndex = 0;
        int[] rgbBuf = new int[width * height];
        image.getRgb(rgbBuf, 0, width, 0, 0, width, height);
        pixelLevels = new byte[width * height];
        alphaLevels = new int[8];
        int total = rgbBuf.length;
        for(int i = 0; i < total; i++) {
            // The low 8 bits pick one of 8 levels with dark pixels high: 0 gives 7, 255 gives 0.
            // Each level keeps 255 minus the last such value seen as its alpha.
            pixelLevels[i] = (byte)(7 - ((rgbBuf[i] & 255) >> 5));
            alphaLevels[pixelLevels[i]] = 255 - (rgbBuf[i] & 255);
        }
        alphaLevels[0] = 0;
        if(!DeviceBase.monochrome) {
            // On a color display levels 0–2 become transparent and 3–7 opaque.
            for(int i = 0; i < alphaLevels.length; i++) alphaLevels[i] = i < 3 ? 0 : 255;
        }
        rgbBuf = null;
        image = null;
        columnOffsets = new byte[tableSize];
        rowIndices = new byte[tableSize];
        byte x = 0;
        byte y = 0;
        for(int i = 0; i < tableSize; i++) {
            // Glyphs wrap to the next row when they would reach the image width; getGlyph takes
            // each row as lineHeight pixels high.
            if(x + activeWidths[i] >= width) { x = 0; y++; }
            columnOffsets[i] = x;
            rowIndices[i] = y;
            x += activeWidths[i];
        }
        activeWidths[0] -= extraSpacing;
    }

    public int getHeight() { return lineHeight; }

    private int measure(String str, int offset, int count) {
        int w = 0;
        int end = Math.min(offset + count, str.length());
        // The end is clamped to the string, while charsWidth uses offset and count as given.
        for(int i = offset; i < end; i++) w += activeWidths[mapChar(str.charAt(i))] + extraSpacing;
        return w;
    }

    public int charWidth(char ch) {
        return activeWidths[mapChar(ch)] + extraSpacing;
    }

    public int stringWidth(String str) {
        return measure(str, 0, str.length());
    }

    public int charsWidth(char[] chars, int offset, int count) {
        int w = 0;
        int end = offset + count;
        for(int i = offset; i < end; i++) w += activeWidths[mapChar(chars[i])] + extraSpacing;
        return w;
    }

    private int drawChar(Graphics2 g, char ch, int x, int y) {
        char mapped = mapChar(ch);
        // Index 0, used by space, draws nothing but still advances.
        if(mapped != 0) g.drawImageRegion(getGlyph(rowIndices[mapped]), columnOffsets[mapped], 0, activeWidths[mapped], lineHeight, x, y);
        return activeWidths[mapped] + extraSpacing;
    }

    public void drawChars(Graphics2 g, char[] chars, int offset, int count, int x, int y, int left, int color) {
        int end = offset + count;
        selectCache(color);
        for(int i = offset; i < end; i++) x += drawChar(g, chars[i], x, y);
    }

    public void drawChar(Graphics2 g, char ch, int x, int y, int left, int color) {
        selectCache(color);
        drawChar(g, ch, x, y);
    }

    public void drawString(Graphics2 g, String str, int x, int y, int left, int color) {
        drawString(g, str, x, y, left, Integer.MAX_VALUE, left, color);
    }

    public void drawString(Graphics2 g, String str, int x, int y, int left, int right, int refLeft, int color) {
        int len = str.length();
        if(len == 0) return;
        int savedClipLeft = g.getClipX();
        int savedClipTop = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        selectCache(color);
        for(int i = 0; i < len; i++) {
            int advance = drawChar(g, str.charAt(i), x, y);
            // The first character ending past right is drawn, then the clip is narrowed to start
            // at right but not left of the old clip, right is lifted so this happens once, and i--
            // redraws that character under the new clip.
            if(x + advance > right) {
                int clipLeft = Math.max(right, savedClipLeft);
                g.clipRect(clipLeft, savedClipTop, savedClipWidth + savedClipLeft - clipLeft, savedClipHeight);
                right = Integer.MAX_VALUE;
                i--;
            } else {
                x += advance;
            }
        }
        g.setClip(savedClipLeft, savedClipTop, savedClipWidth, savedClipHeight);
    }

    private Image2 getGlyph(byte idx) {
        // Needs selectCache first for currentSlot and the static scratchBuffer shared by all
        // instances. With width 128 and lineHeight 10, row 2 reads 1280 levels from offset 2560.
        if(currentSlot.glyphs[idx] == null) {
            int n = lineHeight * width;
            int base = idx * n;
            for(int i = 0; i < n; i++) scratchBuffer[i] = currentSlot.palette[pixelLevels[i + base]];
            currentSlot.glyphs[idx] = decoder.createImage(scratchBuffer, width, lineHeight, true, false);
        }
        return currentSlot.glyphs[idx];
    }

    private void selectCache(int color) {
        if(currentSlot != null && currentSlot.glyphs != null && currentSlot.key == color) return;
        for(int i = 0; i < cacheSize; i++) {
            if(color == cacheSlots[i].key && cacheSlots[i].glyphs != null) {
                currentSlot = cacheSlots[i];
                return;
            }
        }
        // On a miss the next slot in turn is overwritten, dropping its glyphs; cacheIndex advances
        // first, so the first new color lands in slot 1. Fresh slots have key 0 but null glyphs,
        // so they never match.
        cacheIndex = (cacheIndex + 1) % cacheSize;
        currentSlot = cacheSlots[cacheIndex];
        currentSlot.glyphs = new Image2[slotsPerCache];
        if(scratchBuffer == null || scratchBuffer.length < width * lineHeight) {
            scratchBuffer = new int[width * lineHeight];
        }
        currentSlot.key = color;
        currentSlot.palette = new int[8];
        // Each entry puts a level's alpha over the color's RGB, dropping the color's own alpha:
        // alpha 255 with 0xFF0000 gives 0xFFFF0000.
        for(int i = 0; i < 8; i++) currentSlot.palette[i] = (alphaLevels[i] << 24) | (color & 0x00FFFFFF);
    }

    public int getDescent() { return lineHeight; }
    public int getLeading() { return 0; }
}
