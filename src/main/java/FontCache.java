/*
 * Hands out MIDP fonts wrapped as FontMetrics from one shared instance, creating each wrapper once
 * and reusing it from a static table keyed by the bitwise OR of face, style and size.
 * deriveMetrics maps an arbitrary numeric size to a size class through thresholds set by
 * configure. For the smallest class it returns DeviceBase's tiny fonts, and for the others it
 * returns cached fonts. The caches and thresholds are static, so configure affects every caller
 * and should run before sizes are derived.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
* A factory class for Fonts. It keeps references to already
* created Fonts around so that they can be reused.
*/
public class FontCache implements FontProvider {

	private static FontCache instance = new FontCache();
	private static Hashtable cache = new Hashtable();

	private static Integer makeKey(int typeFlags, int stylemod, int size) {
		return new Integer(typeFlags | stylemod | size);
	}

	private static int[] thresholds = new int[4];
	// Store font descent for size classes: tiny, small, medium, large
	private static int[] sizeTable = null;

	private FontCache() {
	}

	public static FontCache getInstance() {
		return instance;
	}

	public FontMetrics getFont(int typeFlags, int stylemod, int size) {
		Integer key = makeKey(typeFlags, stylemod, size);
		FontWrapper fw = (FontWrapper) cache.get(key);
		if (fw == null) {
			fw = new FontWrapper(Font.getFont(typeFlags, stylemod, size));
			cache.put(key, fw);
		}
		return fw;
	}

	public FontMetrics deriveMetrics(int typeFlags, int mod, int size) {
		int realSize = classifySize(size);
		// 128 marks the tiny size class
		if (realSize == 128) {
			if ((mod & Font.STYLE_BOLD) != 0) {
				return DeviceBase.tinyBoldFont;
			} else {
				return DeviceBase.tinyFont;
			}
		} else {
			return getFont(typeFlags, mod, realSize);
		}
	}

	public int sizeFor(int size) {
		return 100;
	}

	public void configure(
		int largeToMedium,
		int mediumToSmall,
		int smallToTiny,
		int tinyToHeight) {
		thresholds[0] = tinyToHeight;
		thresholds[1] = smallToTiny;
		thresholds[2] = mediumToSmall;
		thresholds[3] = largeToMedium;
	}

	private int classifySize(int size) {
		if (sizeTable == null) {
			initSizeTable();
		}
		// With configure(30, 20, 12, 8) the thresholds read in order are 8, 12 and 20. A size of
		// 10 fails the first test and yields Font.SIZE_SMALL, while 25 yields Font.SIZE_LARGE.
		// Until configure runs, every threshold is zero.
		if (size <= thresholds[0] && !DeviceBase.tinyFontDisabled) {
			return 128;
		} else if (size <= thresholds[1]) {
			return Font.SIZE_SMALL;
		} else if (size <= thresholds[2]) {
			return Font.SIZE_MEDIUM;
		} else {
			return Font.SIZE_LARGE;
		}
	}

	private void initSizeTable() {
		sizeTable = new int[4];
		sizeTable[0] = DeviceBase.tinyFontDisabled 
				? 0 : DeviceBase.tinyFont.getDescent();
		sizeTable[1] = getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL).getDescent();
		sizeTable[2] = getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM).getDescent();
		sizeTable[3] = getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_LARGE).getDescent();
	}

}
