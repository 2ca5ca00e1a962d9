public interface FontProvider {
    public FontMetrics deriveMetrics(int textSize, int style, int renderStyle);
    public FontMetrics getFont(int family, int style, int size);
    public void configure(int primary, int displayWidth, int displayHeight, int pixelsPerInch);
    public int sizeFor(int baseSize);
}
