import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The image decoder over the host's Image: PNG and whatever the host decodes natively, RGB
 * pixels and mutable images, each wrapped in an ImageWrapper.
 */
public class ImageToolkit extends ImageDecoder {

    /** The one decoder every caller reaches. */
    public static ImageDecoder decoder = new ImageToolkit();

    public Image2 decodeStream(InputStream inputStream, boolean flag) {
        try {
            return new ImageWrapper(Image.createImage(inputStream), true);
        } catch (IOException e) {
            return null;
        }
    }

    protected Image2 decodeNative(byte[] data, int off, int len, boolean flag) {
        return new ImageWrapper(Image.createImage(data, off, len), true);
    }

    public Image2 createImage(int[] argb, int width, int height, boolean processAlpha, boolean flag) {
        return new ImageWrapper(Image.createRGBImage(argb, width, height, processAlpha), processAlpha);
    }

    public Image2 createImage(int width, int height) {
        return new ImageWrapper(Image.createImage(width, height), false);
    }
}
