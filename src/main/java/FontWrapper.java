/*
 * Adapts an LCDUI Font to the FontMetrics interface, passing width, height and baseline queries
 * straight to the font. Leading and descent come from two bytes that Platform.getFontPadding
 * returns once, during construction, and are kept in fields.
 */
import javax.microedition.lcdui.Font;

public class FontWrapper implements FontMetrics {
    private Font font;
    private byte leading;
    private byte descent;

    
    void loadMetrics() {
    	// Byte 0 of the padding array becomes leading and byte 1 becomes descent.
    	byte[] ascLeadDesc = Platform.getFontPadding(this);
       leading = ascLeadDesc[0];
       descent = ascLeadDesc[1];
    }
    

    public int charWidth(char ch) {
    		return this.font.charWidth(ch);
	}
    
    
    
    
	public FontWrapper(Font font) {
		super();
		this.font = font;
		loadMetrics();
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int getDescent() {
		// Sums the font height with both padding bytes, e.g. height 16, leading 2 and descent 3
		// give 21.
		return this.getHeight() + leading + descent;

	}
	
	public int getLeading() {
		return leading;
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public int getAscent() {
		return font.getBaselinePosition();
	}

	public int charsWidth(char[] chars, int offset, int length) {
		return font.charsWidth(chars, offset, length);
	}

	public Font getFont() {
		return font;
	}

}
