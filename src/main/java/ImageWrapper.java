/*
 * Adapts a MIDP Image to Image2, and gives each getGraphics or getPainter call a new
 * GraphicsPainter over the image's Graphics. crop tests once per run whether sub-images made by
 * Image.createImage keep partial alpha. If they don't, it copies the pixels into a new RGB image
 * with alpha.
 */
import javax.microedition.lcdui.Image;

public class ImageWrapper extends Image2 {

	public ImageWrapper(Image image, boolean alphaEnabled) {
		this.image = image;
		transparent = alphaEnabled;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * A memory estimate in bytes: 100x50 at 2 bytes per pixel is 10000.
	 */
	public int getDepth() {
		return image.getWidth() * image.getHeight() * DeviceBase.bytesPerPixel;
	}

	public Graphics2 getGraphics() {
		return getPainter();
	}

	/**
	 * MIDP allows getGraphics only on mutable images and throws IllegalStateException for
	 * immutable ones.
	 */
	public Graphics2 getPainter() {
		return new GraphicsPainter(image.getGraphics());
	}

	public void getRgb(int rgbData[], int offset, int scanlength, int x, int y, int width, int height) {
		getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	public void getRGB(int rgbData[], int offset, int scanlength, int x, int y, int width, int height) {
		image.getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	protected ImageDecoder getDecoder() {
		return ImageToolkit.decoder;
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Allocates width * height ints for the copy.
	 */
	private static Image cropImage(Image image, int x, int y, int width,
			int height) {
		int pixels[] = new int[width * height];
		image.getRGB(pixels, 0, width, x, y, width, height);
		return Image.createRGBImage(pixels, width, height, true);
	}

	public Image2 crop(int x, int y, int width, int height) {
		// The probe results are static, so every instance shares one check.
		if (!isAlphaChecked) {
			int test[] = new int[1];
			test[0] = 0x80808080;
			Image testImage = Image.createRGBImage(test, 1, 1, true);
			test[0] = 0;
			// The array is cleared first, so a read-back that changes nothing can't pass. A pixel
			// with alpha 0x80 is then run through Image.createImage.
			testImage = Image.createImage(testImage, 0, 0, 1, 1, 0);
			testImage.getRGB(test, 0, 1, 0, 0, 1, 1);
			// Partial alpha counts as supported only if the sub-image returns alpha exactly 128.
			isAlphaSupported = (test[0] >>> 24) == 128;
			isAlphaChecked = true;
		}
		// Without support, pixels are copied into an RGB image with alpha processing, and the
		// transparent flag carries over.
		if (!isAlphaSupported)
			return new ImageWrapper(cropImage(image, x, y, width, height),
					transparent);
		else
			return new ImageWrapper(Image.createImage(image, x, y, width,
					height, 0), transparent);
	}

	private static boolean isAlphaChecked;
	private static boolean isAlphaSupported;
	private Image image;
}
