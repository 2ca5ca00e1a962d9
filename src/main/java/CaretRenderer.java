/**
 * Draws a text caret on a TileLayer at the position of its own TextCursor, which the setters move.
 * Nothing is drawn until setVisible(true).
 */
class CaretRenderer {
    private final TileLayer layer;
    private final TextCursor cursor;
    private boolean visible = false;

    CaretRenderer(TileLayer lay) {
        layer = lay;
        cursor = new TextCursor(lay);
    }

    void setPosition(int col, int row) {
        cursor.moveToPoint(col, row);
    }

    int getY() {
        return cursor.getY();
    }

    void setCursor(TextCursor curs) {
        cursor.copyFrom(curs);
    }

    int getX() {
        return cursor.getX();
    }

    TextCursor getCursor() {
        return cursor;
    }

    void moveTo(int linearPos) {
        cursor.step(linearPos);
    }

    void setVisible(boolean show) {
        visible = show;
    }

    boolean isVisible() {
        return visible;
    }

    boolean isAtLevel(int level) {
        return cursor.isOnLevel(level);
    }

    void drawCaret(Graphics2 g, int offsetX, int offsetY, int color) {
        if (!visible) return;

        int basePixelX = cursor.getX();
        int basePixelY = cursor.getY();
        int height = cursor.getLineHeight();

        // Both cursor coordinates pass through layer.scaleX before the offsets are added, and
        // height is not scaled. With start (10, 20) and height 12 the caret is bars at x 9–11 on
        // rows 20 and 31 joined by a stroke at x 10.
        int terminalCol = layer.scaleX(basePixelX);
        int startX = terminalCol + offsetX;
        int startY = layer.scaleX(basePixelY) + offsetY;

        g.fillRect(startX - 1, startY, 3, 1, color);
        g.fillRect(startX, startY, 1, height, color);
        g.fillRect(startX - 1, startY + height - 1, 3, 1, color);
    }
}
