/*
 * Maps drawing calls onto a MIDP Graphics: each colored call sets the color first. Several draws
 * are skipped when DeviceBase.intersects finds them outside the current clip. Tiled and repeated
 * drawing narrows the clip to the target, draws whole tiles over it, then restores the saved clip.
 * Translucent fills share a static 16x16 tile cache keyed by color across all instances, so the
 * cache is rebuilt only when the color changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Graphics2 on a MIDP Graphics. Coordinates are top-left corners.
 */
public class GraphicsPainter implements Graphics2 {

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle, int color) {
		graphics.setColor(color);
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Sets the clip to the overlap of the rectangle and the current clip. With clip 0,0,100,100
	 * and rect 50,-10,80,40: width becomes 100 - 50 = 50, height -10 + 40 - 0 = 30, giving
	 * setClip(50, 0, 50, 30).
	 */
	public void clipRect(int x, int y, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (DeviceBase.intersects(x, y, width, height, clipX, clipY, clipWidth,
				clipHeight)) {
			graphics.setClip(Math.max(x, clipX), Math.max(y, clipY),
					x >= clipX ? x + width <= clipX + clipWidth ? width
							: clipX + clipWidth - x : x + width <= clipX
							+ clipWidth ? x + width - clipX : clipWidth,
					y >= clipY ? y + height <= clipY + clipHeight ? height
							: clipY + clipHeight - y : y + height <= clipY
							+ clipHeight ? y + height - clipY : clipHeight);
		} else {
			// With no overlap, an empty clip makes later draws produce nothing until the clip is
			// reset.
			graphics.setClip(0, 0, 0, 0);
		}
	}

	public void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * x and y select the source region in the image, and anchorX and anchorY are its top-left on
	 * screen, which is what gets tested against the clip.
	 */
	public void drawImageRegion(Image2 image, int x, int y, int width, int height,
			int anchorX, int anchorY) {
		if (width > 0 && height > 0
				&& DeviceBase.intersects(anchorX, anchorY, width, height,
						graphics.getClipX(), graphics.getClipY(), graphics
								.getClipWidth(), graphics.getClipHeight()))
			graphics.drawRegion(((ImageWrapper) image).getImage(), x, y, width, height, 0,
					anchorX, anchorY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawImage(Image2 image, int x, int y) {
		if (DeviceBase.intersects(x, y, image.getWidth(), image.getHeight(),
				graphics.getClipX(), graphics.getClipY(), graphics
						.getClipWidth(), graphics.getClipHeight()))
			graphics.drawImage(((ImageWrapper) image).getImage(), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Trims the block to the clip itself, moving offset to the first visible pixel. With x 4, clip
	 * x 10, same y and scanlength 16, offset grows by 6.
	 */
	public void drawRgb(int[] rgbData, int offset, int scanlength, int x,
			int y, int width, int height, boolean processAlpha) {
		int cx = getClipX();
		int cy = getClipY();
		int cw = getClipWidth();
		int ch = getClipHeight();
		int x1 = Math.max(cx, x);
		int y1 = Math.max(cy, y);
		width = Math.min(cx + cw, x + width) - x1;
		height = Math.min(cy + ch, y + height) - y1;
		// After trimming, width and height are what is visible. Either can be zero or negative
		// when nothing shows.
		if (width > 0 && height > 0)
			graphics.drawRGB(rgbData, offset + (x1 - x + (y1 - y) * scanlength),
					scanlength, x1, y1, width, height, processAlpha);
	}

	public void fillAlphaRect(int x, int y, int width, int height, int color) {
		// if there is no opacity, we do nothing
		int alpha = color >>> 24;
		if (alpha == 0) {
			return;
		}
		// if the color is (nearly) opaque we just draw the rect using fillRect
		if (alpha >= 0xFE) {
			fillRect(x, y, width, height, color);
			return;
		}
		// if platform does not support alpha we have nothing left to do
		if (!DeviceBase.alphaBlend) {
			return;
		}
		
		// finally, we know that it has an alpha of 1-253/255
		// we have to use tiles
		if (width > 0 && height > 0
				&& DeviceBase.intersects(x, y, width, height,
						graphics.getClipX(), graphics.getClipY(), graphics
								.getClipWidth(), graphics.getClipHeight())) {
			// The cache starts with tileColor 0. That can't wrongly match, since a color with
			// alpha 0 returns earlier.
			if (tileColor != color) {
				tileColor = color;
				for (int i = 0; i < tilePixels.length; i++)
					tilePixels[i] = color;

				if (DeviceProfile.smallDisplay) {
					if (alphaBuf == null) {
						alphaBuf = new int[256];
						for (int i = 0; i < alphaBuf.length; i++)
							alphaBuf[i] = 0xFFFFFFFF;

					}
					ImageToolkit.decoder.createImage(alphaBuf, 16, 16, false, false);
				}
				if (!DeviceProfile.largeHeapDevice)
					tileImage = Image.createRGBImage(tilePixels, 16, 16, true);
			}
			// On large-heap devices tiles are drawn as raw pixels under a clip narrowed to the
			// rectangle, so the last row and column are cut to size. The saved clip is restored
			// afterwards.
			if (DeviceProfile.largeHeapDevice) {
				int currentClipX = getClipX();
				int currentClipY = getClipY();
				int currentClipWidth = getClipWidth();
				int currentClipHeight = getClipHeight();
				clipRect(x, y, width, height);
				for (int tileY = y; tileY < y + height; tileY += 16) {
					for (int tileX = x; tileX < x + width; tileX += 16)
						drawRgb(tilePixels, 0, 16, tileX, tileY, 16, 16, true);
					
				}

				setClip(currentClipX, currentClipY, currentClipWidth,
						currentClipHeight);
			} else {
				// Other devices draw the cached RGB image through drawTiled, which handles
				// clipping.
				drawTiled(tileImage, x, y, width, height, 0, 0);
			}
		}

	}

	/**
	 * Each channel is kept in bits 16-23 of its own int, so the per-row steps keep fractions in
	 * the low 16 bits. Red 0 to 255 over 511 rows gives a step of 0xFF0000 / 510 = 0x8000, which
	 * is half a level per row.
	 */
	public void fillGradient(int x, int y, int width, int height,
			int topColor, int bottomColor) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int topRed = topColor & 0xFF0000;
		int topGreen = topColor << 8 & 0xFF0000;
		int topBlue = topColor << 16 & 0xFF0000;
		int topAlpha = topColor >> 8 & 0xFF0000;
		// height - 1 steps make the last row reach bottomColor, and the minimum of 1 avoids
		// dividing by zero for one-row fills.
		int steps = Math.max(height - 1, 1);
		int rRedStep = ((bottomColor & 0xFF0000) - topRed) / steps;
		int rGreenStep = ((bottomColor << 8 & 0xFF0000) - topGreen)
				/ steps;
		int rBlueStep = ((bottomColor << 16 & 0xFF0000) - topBlue)
				/ steps;
		int rAlphaStep = ((bottomColor >> 8 & 0xFF0000) - topAlpha)
				/ steps;
		int x2 = x + width - 1;
		for (int maxY = y + height; y < maxY; y++) {
			// Repacks the channels as alpha in bits 24-31, red in 16-23, green in 8-15 and blue in
			// 0-7.
			graphics
					.setColor((topAlpha & 0xFF0000) << 8
							| topRed & 0xFF0000 | (topGreen & 0xFF0000) >> 8
							| topBlue >> 16);
			graphics.drawLine(x, y, x2, y);
			topRed += rRedStep;
			topGreen += rGreenStep;
			topBlue += rBlueStep;
			topAlpha += rAlphaStep;
		}

	}

	public int getClipWidth() {
		return graphics.getClipWidth();
	}

	public GraphicsPainter(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImageTiled(Image2 image, int x, int y, int width,
			int height, int anchorX, int anchorY) {
		drawTiled(((ImageWrapper) image).getImage(), x, y, width, height, anchorX, anchorY);

	}

	/**
	 * Repeats img over the target so a tile corner lands at x - anchorX. The clip is narrowed to
	 * the target inside the current clip and restored at the end.
	 */
	private void drawTiled(Image img, int x, int y, int width, int height,
			int anchorX, int anchorY) {
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		// A single tile that exactly fills the target is drawn directly.
		if (anchorX == 0 && anchorY == 0 && width == imgWidth
				&& height == imgHeight) {
			graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int currentClipX = getClipX();
		int currentClipY = getClipY();
		int currentClipWidth = getClipWidth();
		int currentClipHeight = getClipHeight();
		int x1 = Math.max(currentClipX, x);
		int y1 = Math.max(currentClipY, y);
		int w2 = Math.min(currentClipX + currentClipWidth, x + width) - x1;
		int h2 = Math.min(currentClipY + currentClipHeight, y + height) - y1;
		setClip(x1, y1, w2, h2);
		int wp = x - anchorX;
		int hp = y - anchorY;
		int ws = width + anchorX;
		int hs = height + anchorY;
		int xs = Math.min(wp + ws, x1 + w2);
		int ys = Math.min(hp + hs, y1 + h2);
		// This aligns the first column to the tile grid at or left of x1. With x 10, anchorX 3,
		// width 8 and x1 20: wp is 7, and 20 - (13 % 8) gives 15, so tiles go at 15, 23, ...
		int xp = x1 - (x1 - wp) % imgWidth;
		for (int yp = y1 - (y1 - hp) % imgHeight; yp < ys; yp += imgHeight) {
			for (int xc = xp; xc < xs; xc += imgWidth)
				graphics.drawImage(img, xc, yp, Graphics.TOP | Graphics.LEFT);

		}

		setClip(currentClipX, currentClipY, currentClipWidth,
				currentClipHeight);
	}

	/**
	 * Repeats the source region at its own size to fill targetWidth by targetHeight from anchorX
	 * and anchorY. Only an equal size takes the single drawRegion path.
	 */
	public void drawImageTransformed(Image2 image, int x, int y, int width,
			int height, int anchorX, int anchorY, int targetWidth,
			int targetHeight) {
		Image img = ((ImageWrapper) image).getImage();
		if (targetWidth == width && targetHeight == height) {
			graphics.drawRegion(img, x, y, width, height, 0, anchorX, anchorY,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
		int currentClipX = getClipX();
		int currentClipY = getClipY();
		int currentClipWidth = getClipWidth();
		int currentClipHeight = getClipHeight();
		int x1 = Math.max(currentClipX, anchorX);
		int y1 = Math.max(currentClipY, anchorY);
		int w2 = Math.min(currentClipX + currentClipWidth, anchorX
				+ targetWidth)
				- x1;
		int h2 = Math
				.min(currentClipY + currentClipHeight, anchorY + targetHeight)
				- y1;
		setClip(x1, y1, w2, h2);
		int xs = Math.min(anchorX + targetWidth, x1 + w2);
		int ys = Math.min(anchorY + targetHeight, y1 + h2);
		// Same grid alignment as drawTiled, with the region's width and height as the tile size.
		int xp = x1 - (x1 - anchorX) % width;
		for (int yp = y1 - (y1 - anchorY) % height; yp < ys; yp += height) {
			for (int xc = xp; xc < xs; xc += width)
				graphics.drawRegion(img, x, y, width, height, 0, xc, yp, Graphics.TOP | Graphics.LEFT);

		}

		setClip(currentClipX, currentClipY, currentClipWidth,
				currentClipHeight);
	}

	public void drawLine(int x1, int y1, int x2, int y2, int color) {
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Skips empty or fully clipped rectangles before touching the color.
	 */
	public void fillRect(int x, int y, int width, int height, int color) {
		if (width > 0 && height > 0
				&& DeviceBase.intersects(x, y, width, height,
						graphics.getClipX(), graphics.getClipY(), graphics
								.getClipWidth(), graphics.getClipHeight())) {
			graphics.setColor(color);
			// On devices flagged legacySamsung the fill is split into two halves whose widths sum
			// to width, for example 7 becomes 3 and 4.
			if (DeviceProfile.legacySamsung) {
				graphics.fillRect(x, y, width / 2, height);
				graphics.fillRect(x + width / 2, y, width - width / 2, height);
			} else {
				graphics.fillRect(x, y, width, height);
			}
		}
	}

	public void drawChar(char character, int x, int y, FontMetrics fontMetrics,
			int color) {
		// A TextRenderer draws through this painter. Any other FontMetrics is cast to FontWrapper
		// for a native font, so another type fails with ClassCastException.
		if (fontMetrics instanceof TextRenderer) {
			TextRenderer textRenderer = (TextRenderer) fontMetrics;
			textRenderer.drawChar(this, character, x, y, 0, color);
		} else {
			graphics.setColor(color);
			graphics.setFont(((FontWrapper) fontMetrics).getFont());
			graphics.drawChar(character, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawString(String text, int x, int y, FontMetrics fontMetrics,
			int color) {
		if (fontMetrics instanceof TextRenderer) {
			TextRenderer textRenderer = (TextRenderer) fontMetrics;
			textRenderer.drawString(this, text, x, y, 0, color);
		} else {
			graphics.setColor(color);
			graphics.setFont(((FontWrapper) fontMetrics).getFont());
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawChars(char data[], int offset, int length, int x, int y,
			FontMetrics fontMetrics, int color) {
		if (fontMetrics instanceof TextRenderer) {
			TextRenderer textRenderer = (TextRenderer) fontMetrics;
			textRenderer.drawChars(this, data, offset, length, x, y, 0, color);
		} else {
			graphics.setColor(color);
			graphics.setFont(((FontWrapper) fontMetrics).getFont());
			graphics.drawChars(data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawTextLayout(int font, char chars[], int offset, int length,
			int x, int y, int color, boolean unscaled, int viewWidth,
			int viewScale, int docWidth) {
		// Unscaled text goes to DeviceBase.drawText; text at reduced zoom to drawTextLines.
		if (unscaled) {
			DeviceBase.drawText(this, font, chars, offset, length, x, y,
					color);
		} else {
			DeviceBase.drawTextLines(this, font, chars, offset, length, x, y,
					color, viewScale, docWidth);
		}
	}

	/**
	 * Copies pixels within this surface via copyArea rather than from an image.
	 */
	public void drawRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
		graphics.copyArea(srcX, srcY, width, height, destX, destY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawRect(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Despite the name, this fills a triangle.
	 */
	public void drawPolygon(int x, int y, int x2, int y2, int x3, int y3, int color) {
		graphics.setColor(color);
		graphics.fillTriangle(x, y, x2, y2, x3, y3);
	}

	public int getClipX() {
		return graphics.getClipX();
	}

	public int getClipY() {
		return graphics.getClipY();
	}

	public int getClipHeight() {
		return graphics.getClipHeight();
	}

	/**
	 * These static fields are the translucent tile cache shared by every instance.
	 */
	private static Image tileImage;
	private static int tileColor;
	private static int tilePixels[] = new int[256];
	private static int alphaBuf[];
	private Graphics graphics;
}
