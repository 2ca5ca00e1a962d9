/**
 * Declares two ways to get FontMetrics from integer arguments, plus configure and an int-to-int
 * sizeFor.
 */
public interface FontProvider {
    public FontMetrics deriveMetrics(int typeFlags, int style, int size);
    public FontMetrics getFont(int family, int style, int size);
    public void configure(int largeToMedium, int mediumToSmall, int smallToTiny, int tinyToHeight);
    public int sizeFor(int baseSize);
}
