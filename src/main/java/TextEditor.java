/**
 * Text selection between two positions.
 */
class TextEditor {
    /**
     * Holds a text selection as two TextCursor positions in a TileLayer, primary and
     * secondaryBuffer, each moved by point, by word boundary or by copying another cursor.
     * drawText paints the highlight line by line inside a text box, getSelectedText walks from the
     * earlier cursor to the later one, and announceSelection puts that text on the clipboard. No
     * highlight is drawn and no text is reported while the editor is disabled or either cursor is
     * unset.
     */
    private final TileLayer layer;
    private final TextCursor primary;
    private final TextCursor secondaryBuffer;
    /**
     * Starts false; drawing, hasPendingSelection and getSelectedText all check it.
     */
    private boolean enabled;
    
    void moveSelection(int x, int y) {
        primary.seekWordStart(x, y);
    }
    
    void clear() {
        primary.clearNode();
        secondaryBuffer.clearNode();
    }
    
    TextEditor(TileLayer lay) {
        layer = lay;
        primary = new TextCursor(lay);
        secondaryBuffer = new TextCursor(lay);
        enabled = false;
    }
    
    void selectPrimary(int x, int y) {
        primary.moveToPoint(x, y);
    }
    
    void selectPrimary(TextCursor pos) {
        primary.copyFrom(pos);
    }
    
    TextCursor getPrimary() {
        return primary;
    }
    
    void insertSecondary(int x, int y) {
        secondaryBuffer.moveToPoint(x, y);
    }
    
    void setSecondary(TextCursor pos) {
        secondaryBuffer.copyFrom(pos);
    }
    
    TextCursor getSecondary() {
        return secondaryBuffer;
    }
    
    void deleteSecondary(int x, int y) {
        secondaryBuffer.seekWordEnd(x, y);
    }
    
    void setEnabled(boolean sel) {
        enabled = sel;
    }
    
    boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Checks index against the span between the two cursors.
     */
    boolean isSelectedAt(int index) {
        return TextCursor.isWithin(primary, secondaryBuffer, index);
    }
    
    /**
     * Two cursors at the same position count as no selection.
     */
    boolean hasPendingSelection() {
        if (enabled && (!primary.isNull()) && (!secondaryBuffer.isNull())) {
            return (!primary.isSamePosition(secondaryBuffer));
        }
        return false;
    }
    
    /**
     * Counts lines as newlines plus one, but stops once the count passes maxLines, so the result
     * is at most maxLines + 1. Example: "a\nb\nc" with maxLines 10 gives 3; with maxLines 1 it
     * gives 2.
     */
    private int countLines(char[] array, int len, int maxLines) {
        int count = 1;
        for (int i = 0; (i < len) && (count <= maxLines); i++) {
            if (array[i] == 10) {
                count++;
            } 
        } 
        return count;
    }
    
    /**
     * Characters from offset up to the next newline or len.
     */
    private int lineLength(char[] array, int len, int offset) {
        int count = 0;
        for (int i = offset; (i < len) && (array[i] != 10); i++) {
            count++;
        }
        return count;
    }
    
    /**
     * Fills the gap between textX and the nearer edge of the word with the selection color, adding
     * one pixel so both ends are covered. If the word is taller than the box, the fill uses the
     * word's own top and height.
     */
    private void drawWord(Graphics2 g, int paddingLeft, int paddingTop, int textX, int textY, int boxHeight, int displacedHeight, LayoutWord word) {
        int wordY = word.getY();
        int wordHeight = word.getHeight();
        if (boxHeight < wordHeight) {
            displacedHeight = layer.scaleX(wordY + wordHeight) - layer.scaleX(wordY);
            textY = paddingTop + layer.scaleX(wordY);
        } 
        int wordX = paddingLeft + layer.scaleX(word.getX());
        if (textX < wordX) {
            g.fillRect(textX, textY, wordX - textX + 1, displacedHeight, -5189377);
        } else {
            int wordWidth = word.getWidth();
            g.fillRect(wordX + wordWidth, textY, textX - (wordX + wordWidth) + 1, displacedHeight, -5189377);
        }
    }
    
    /**
     * The lines split maxHeight evenly. For each line that overlaps the selection, the widths
     * before and inside the selection are measured. With sel set the highlight is placed from
     * boxLeft, otherwise it is measured back from the right edge of the box.
     */
    void drawText(Graphics2 g, int paddingLeft, int paddingTop, int boxLeft, int boxTop, int boxWidth, int boxHeight, int index, int position, char[] array, int len, int fontType, int maxHeight, boolean sel) {
        if (!enabled) {
            return;
        }
        if (primary.isNull()) {
            return;
        }
        if (secondaryBuffer.isNull()) {
            return;
        }
        int fontHeight = DeviceBase.lineHeight(fontType);
        int lines = countLines(array, len, maxHeight / fontHeight);
        int position0 = 0;
        for (int j = 0; j < lines; j++) {
            int lineLength = lineLength(array, len, position0);
            if (TextCursor.overlapsSelection(primary, secondaryBuffer, position, position0, lineLength)) {
                int selectionY = boxTop + layer.scaleX((maxHeight * j) / lines);
                int sel0 = TextCursor.getSelectionStart(primary, secondaryBuffer, position, position0, lineLength);
                int width0 = DeviceBase.charsWidth(fontType, array, position0, sel0);
                int width1 = DeviceBase.charsWidth(fontType, array, position0 + sel0, TextCursor.getSelectionEnd(primary, secondaryBuffer, position, position0, lineLength) - sel0);
                int selectionX = (sel) ? (boxLeft + width0) : (boxLeft + boxWidth - width0 - width1);
                g.fillRect(selectionX, selectionY, width1, fontHeight, -5189377);
                // On the last line, when TextCursor.isLevelBefore holds, the highlight is extended
                // to the next word in the layer if that word overlaps the line vertically.
                if (((j + 1) == lines) && (TextCursor.isLevelBefore(primary, secondaryBuffer, position))) {
                    LayoutWord word = layer.findWordAt(position, boxHeight, index);
                    if (LayoutWord.overlap1D(index + (maxHeight * j) / lines, DeviceBase.lineHeight(fontType), word.getY(), word.getHeight())) {
                        drawWord(g, paddingLeft, paddingTop, (sel) ? (selectionX + width1) : selectionX, selectionY, maxHeight, fontHeight, word);
                    }
                }
            } 
            // The added one skips the newline that ended the line.
            position0 += lineLength + 1;
        }
    }
    
    void announceSelection() {
        if (!enabled) {
            return;
        }
        String selectedText = getSelectedText();
        // Also runs with unset cursors, and then places an empty string on the clipboard.
        AppServices.display.getClipboard().setValue(selectedText);
    }
    
    String getSelectedText() {
        if (!enabled) {
            return "";
        }
        if (primary.isNull()) {
            return "";
        }
        if (secondaryBuffer.isNull()) {
            return "";
        }
        // Orders the two cursors so text is collected forward whichever end was moved last.
        TextCursor start = TextCursor.min(primary, secondaryBuffer);
        TextCursor end = (start != primary) ? primary : secondaryBuffer;
        StringBuffer stringBuffer = new StringBuffer();
        // Walks a copy so neither selection cursor moves.
        TextCursor enumerator = new TextCursor(start);
        while (!enumerator.isSamePosition(end)) {
            stringBuffer.append(enumerator.charAtCursor());
            // advance returns true past the last word.
            if (enumerator.advance()) {
                break;
            }
        }
        return stringBuffer.toString();
    }
}
