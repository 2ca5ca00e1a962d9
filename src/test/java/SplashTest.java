/*
 * Builds splash layouts by hand and stores each under a version with SplashScreen.storeSplash. It
 * then calls reset, init, setProgressRange and setProgress(50) in that order and paints the
 * display to see which bar is drawn. A valid layout should put its green full image on the bar
 * row. A four-byte record and a layout with a colour that is not hex are expected to show the
 * built-in bar colour 0x2060c0.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class SplashTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static byte[] png(int rgb) throws Exception {
        // A 30x8 image in a single colour, encoded by ImageIO as PNG bytes.
        BufferedImage image = new BufferedImage(30, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 30; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A splash layout: one section with its key/value pairs, then the named images. */
    private static byte[] layout(String section, String[] fields, String[] images) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: a 32-bit magic and a section count of 1. The field count is half the array
        // length, because the strings alternate key and value, so four strings give 2.
        out.writeInt(0x53503130);
        out.writeShort(1);
        out.writeUTF(section);
        out.writeShort(fields.length / 2);
        for (String field : fields)
            out.writeUTF(field);
        out.writeShort(images.length);
        for (String name : images) {
            // The image named "e" is grey (0x808080) and any other is green (0x00ff00). Green on
            // the bar row can therefore only come from the image named "f", the full image.
            byte[] image = png(name.equals("e") ? 0x808080 : 0x00ff00);
            out.writeUTF(name);
            out.writeInt(image.length);
            out.write(image);
        }
        return bytes.toByteArray();
    }

    private static int barRow() {
        // The bar row is 85% of the display height, using integer division; a height of 320 gives
        // row 272.
        return DisplayHolder.getInstance().getHeight() * 85 / 100;
    }

    @Test
    public void storedSplashIsDrawnAndABadOneFallsBack() throws Exception {
        SplashScreen.storeSplash(7, layout("progress-bar", new String[] { "empty", "e", "full", "f" }, new String[] { "e", "f" }));
        SplashScreen.reset();
        SplashScreen.init(null);
        SplashScreen.setProgressRange(0, 100);
        SplashScreen.setProgress(50);
        assertEquals(7, SplashScreen.splashVersion);
        assertTrue(StartTest.hasColor(StartTest.paint(), barRow(), 0x00ff00));

        // A record of only four bytes: the version is still expected to become 8, but the bar row
        // should show the built-in colour and no green.
        SplashScreen.storeSplash(8, new byte[] { 'S', 'P', '1', '1' });
        SplashScreen.reset();
        SplashScreen.init(null);
        SplashScreen.setProgressRange(0, 100);
        SplashScreen.setProgress(50);
        assertEquals(8, SplashScreen.splashVersion);
        assertFalse(StartTest.hasColor(StartTest.paint(), barRow(), 0x00ff00));
        assertTrue(StartTest.hasColor(StartTest.paint(), barRow(), 0x2060c0));

        // a stored stylesheet whose colour is not hex still gets the built-in bar
        byte[] bad = layout("background", new String[] { "color", "zz" }, new String[0]);
        SplashScreen.storeSplash(9, bad);
        // The same bad bytes are stored as a splash and also added as a record in the splash
        // store, so both copies carry the colour that is not hex.
        AppServices.recordStore.addRecord("splash", bad);
        SplashScreen.reset();
        SplashScreen.init(null);
        SplashScreen.setProgressRange(0, 100);
        SplashScreen.setProgress(50);
        assertTrue(StartTest.hasColor(StartTest.paint(), barRow(), 0x2060c0));
    }
}
