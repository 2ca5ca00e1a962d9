/** Graphics context for drawing on an Image2 */
public interface Graphics2 {
    /**
     * Takes no Image2, unlike drawImageRegion, which has the same remaining coordinates.
     */
    public void drawRegion(int srcX, int srcY, int width, int height, int destX, int destY);
    public void drawImage(Image2 image, int x, int y);
    public void drawImageRegion(Image2 image, int srcX, int srcY, int width, int height, int destX, int destY);
    public void drawImageTiled(Image2 image, int srcX, int srcY, int width, int height, int destX, int destY);
    /**
     * Takes scaleX and scaleY on top of the region coordinates that drawImageRegion takes.
     */
    public void drawImageTransformed(Image2 image, int srcX, int srcY, int width, int height, int destX, int destY, int scaleX, int scaleY);
    public void drawRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha);
    /**
     * Each shape and line call takes its color as its last argument.
     */
    public void drawRect(int x, int y, int width, int height, int color);
    public void fillRect(int x, int y, int width, int height, int color);
    public void fillAlphaRect(int x, int y, int width, int height, int color);
    public void drawPolygon(int x, int y, int x2, int y2, int x3, int y3, int color);
    /**
     * drawString and drawChar take an int style where drawChars takes an int color, each alongside
     * a FontMetrics.
     */
    public void drawString(String text, int x, int y, FontMetrics font, int style);
    public void drawChar(char ch, int x, int y, FontMetrics font, int style);
    public void drawChars(char[] data, int offset, int length, int x, int y, FontMetrics font, int color);
    /**
     * Takes the font as an int rather than FontMetrics, along with view width, view scale,
     * document width and an unscaled flag.
     */
    public void drawTextLayout(int font, char[] chars, int offset, int length, int x, int y, int color, boolean unscaled, int viewWidth, int viewScale, int docWidth);
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle, int color);
    public void drawLine(int x1, int y1, int x2, int y2, int color);
    public void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor);
    /**
     * The clip is read back through four getters; setClip and clipRect take the same x, y, width,
     * height order.
     */
    public int getClipHeight();
    public int getClipX();
    public int getClipY();
    public int getClipWidth();
    public void setClip(int x, int y, int width, int height);
    public void clipRect(int x, int y, int width, int height);
}
