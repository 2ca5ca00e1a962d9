/** Font metrics for measuring text dimensions */
public interface FontMetrics {
    public int getHeight();
    public int getAscent();
    public int getDescent();
    public int getLeading();

    /** Returns the width of a string in pixels */
    public int stringWidth(String text);

    /** Returns the width of a character range in pixels */
    public int charsWidth(char[] data, int offset, int length);

    /** Returns the width of a single character */
    public int charWidth(char ch);
}
