/** Abstract image with pixel access and scaling */
public abstract class Image2 {
    int version;
    public boolean transparent;

    /**
     * Only version is cleared; transparent and the pixels are left as they are.
     */
    public void reset() {
        this.version = 0;
    }

    public abstract int getHeight();
    public abstract int getWidth();
    public abstract int getDepth();
    public abstract Graphics2 getGraphics();
    public abstract void getRgb(int[] data, int offset, int width, int x, int y, int w, int h);
    public abstract Image2 crop(int x, int y, int width, int height);

    /**
     * transform's scaling branch calls scaleWithBorders and createImage on this result, so that
     * branch needs a subclass that returns a decoder.
     */
    protected ImageDecoder getDecoder() {
        return null;
    }

    /**
     * Input and output sizes are equal here, so transform never scales. It returns a crop of the
     * region, or this when the size covers the whole image.
     */
    public Image2 getSubimage(int x, int y, int width, int height) {
        return transform(x, y, width, height, width, height, 0, 0, 0, 0, 0, true);
    }

    public Image2 transform(int inputX, int inputY, int inWidth, int inHeight,
                             int outWidth, int outHeight,
                             int colorDepth, int backgroundColor, int targetColorDepth,
                             int mask, int scale, boolean maintainAspect) {
        if (inWidth == outWidth && inHeight == outHeight) {
            if (inWidth == getWidth() && inHeight == getHeight()) {
                return this;
            }
            return crop(inputX, inputY, inWidth, inHeight);
        }

        int[] pixels = new int[inWidth * inHeight];
        getRgb(pixels, 0, inWidth, inputX, inputY, inWidth, inHeight);

        pixels = getDecoder().scaleWithBorders(pixels, inWidth, inHeight, outWidth, outHeight,
                colorDepth, backgroundColor, targetColorDepth, mask, scale, maintainAspect);
        // The width comes from the scaled array length: 120000 ints at outHeight 300 give a width
        // of 400.
        return getDecoder().createImage(pixels, pixels.length / outHeight, outHeight, true, true);
    }
}
