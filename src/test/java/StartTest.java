import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startShowsTheMainCanvasWithTheSplash() {
        assertTrue(AppServices.started);
        assertSame(DisplayHolder.getInstance(), DisplayHolder.current);
        assertSame(DisplayHolder.getInstance(), Browser.display.getCurrent());
        assertTrue(SplashScreen.isInitialized());
        Image image = Image.createImage(DisplayHolder.getInstance().getWidth(), DisplayHolder.getInstance().getHeight());
        DisplayHolder.getInstance().paint(image.getGraphics());
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, row.length, 0, image.getHeight() / 2, row.length, 1);
        boolean logo = false;
        for (int i = 0; i < row.length; i++)
            logo |= (row[i] & 0xffffff) == 0x2060c0;
        assertTrue("the main logo is drawn", logo);
    }
}
