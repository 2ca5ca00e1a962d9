/*
 * Checks page font ids against DeviceBase.font and drawing through GraphicsPainter: ids carry a
 * size shifted left by three with the Font style bits below it, small sizes give the shared tiny
 * fonts and a large one a MIDP large font. Drawn text is measured by counting exact-colour pixels
 * with Emulator.ink.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void pageFontIdsMeasureAndDrawInTheirSizeClass() {
        FontMetrics tiny = DeviceBase.font(6 << 3);
        FontMetrics tinyBold = DeviceBase.font(6 << 3 | Font.STYLE_BOLD);
        // The same shared objects come back for the tiny sizes, not new ones.
        assertSame(DeviceBase.tinyFont, tiny);
        assertSame(DeviceBase.tinyBoldFont, tinyBold);
        assertTrue(tiny.stringWidth("Hello") > 0);
        assertTrue(tinyBold.stringWidth("Hello") >= tiny.stringWidth("Hello"));
        // 200 << 3 asks for a size far above the others and gets Font.SIZE_LARGE.
        FontMetrics large = DeviceBase.font(200 << 3);
        assertEquals(Font.SIZE_LARGE, ((FontWrapper) large).getFont().getSize());

        Image image = Image.createImage(100, 40);
        GraphicsPainter painter = new GraphicsPainter(image.getGraphics());
        char[] text = "Hello".toCharArray();
        painter.drawTextLayout(6 << 3, text, 0, text.length, 2, 2, 0xff0000, true, 100, 100, 100);
        // The red pixels are counted before the blue text is drawn onto the same image.
        int tinyInk = Emulator.ink(image, 0xff0000);
        assertTrue(tinyInk > 0);
        painter.drawTextLayout(6 << 3 | Font.STYLE_BOLD, text, 0, text.length, 2, 20, 0x0000ff, true, 100, 100, 100);
        // Bold blue text must leave more than half as many pixels as the regular red text.
        assertTrue(Emulator.ink(image, 0x0000ff) > tinyInk / 2);
    }

    @Test
    public void boldAndRegularTinyFontsKeepTheirOwnMetrics() throws Exception {
        TextRenderer regular = new TextRenderer(false, ImageToolkit.decoder);
        TextRenderer bold = new TextRenderer(true, ImageToolkit.decoder);
        assertEquals(regular.getHeight(), ((TextRenderer) DeviceBase.tinyFont).getHeight());
        Image image = Image.createImage(60, 20);
        GraphicsPainter painter = new GraphicsPainter(image.getGraphics());
        painter.fillRect(0, 0, 60, 20, 0xffffff);
        painter.drawChar('W', 0, 0, regular, 0x000000);
        int[] px = new int[60];
        // Reads row 5 of the image, 60 pixels wide, which crosses the glyph.
        image.getRGB(px, 0, 60, 0, 5, 60, 1);
        boolean atOrigin = false;
        // Any black pixel within the first charWidth('W') columns shows the glyph starts at x = 0.
        for (int x = 0; x < regular.charWidth('W'); x++)
            atOrigin |= (px[x] & 0xffffff) == 0;
        assertTrue("the glyph lands where it is drawn", atOrigin);
        assertTrue(bold.charWidth('W') >= regular.charWidth('W'));
    }
}
