/**
 * A WebP decoder that an ImageDecoder subclass supplies through createByteSource when
 * DeviceBase.webpSupported is set. The host has none.
 */
public interface WebpDecoder {
    /** Decodes the data; false when it cannot. */
    boolean probe(byte[] data, int off, int len);
    int getWidth();
    int getHeight();
    /** ARGB pixels, row by row. */
    int[] getPixels();
    boolean hasAlpha();
}
