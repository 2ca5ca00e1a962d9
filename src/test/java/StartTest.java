/*
 * Starts the emulator once and checks the state start-up leaves: device profile flags, the program
 * image's output, and the splash on DisplayHolder. It then pauses, resumes and exits through
 * Browser. The helpers paint and hasColor are also used by SplashTest. paint renders the canvas
 * into an off-screen Image of the same size, and hasColor scans one row of it for an exact RGB
 * value.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static Image paint() {
        DisplayHolder canvas = DisplayHolder.getInstance();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    static boolean hasColor(Image image, int y, int rgb) {
        int[] row = new int[image.getWidth()];
        // Copies row y into a buffer as wide as the image; a scan length equal to the width makes
        // exactly one row fit.
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        for (int i = 0; i < row.length; i++)
            if ((row[i] & 0xffffff) == rgb)
                return true;
        return false;
    }

    @Test
    public void startProfilesTheDevice() {
        assertTrue(AppServices.started);
        Canvas canvas = (Canvas) DisplayHolder.current;
        assertEquals(canvas.hasPointerEvents(), DeviceBase.pointerEvents);
        assertEquals(Browser.display.numAlphaLevels() > 2, DeviceBase.alphaBlend);
        assertTrue(DeviceBase.freeMemory > 0);
        assertNotNull(DeviceCapabilities.instance);
        assertNull(KeyMapping.keyTable);
    }

    @Test
    public void startRunsTheProgramImageAndEventsReachIt() throws Exception {
        assertTrue(Emulator.output.toString().indexOf("Program image running") >= 0);
        AppServices.instance.prepare();
        AppServices.instance.execute(0, 0);
        AppServices.instance.prepare();
        AppServices.instance.cancel();
        String output = Emulator.output.toString();
        // prepare and execute are expected to run the image again, so the message must appear at
        // least twice: its first index lies before its last.
        assertTrue(output.indexOf("Program image running") < output.lastIndexOf("Program image running"));
    }

    @Test
    public void startShowsTheSplashThenPauseResumeAndExit() throws Exception {
        assertSame(DisplayHolder.getInstance(), Browser.display.getCurrent());
        assertTrue(hasColor(paint(), DisplayHolder.getInstance().getHeight() / 2, 0x2060c0));
        AppServices.verbose = true;
        SplashScreen.setMessage("Loading program");
        Image splash = paint();
        // White text must be present while the top-left pixel is not white, so the message can't
        // vanish into the background.
        assertTrue("the message stands out from the background", Emulator.ink(splash, 0xffffff) > 0
                && (Emulator.pixels(splash)[0] & 0xffffff) != 0xffffff);
        Browser browser = Browser.instance;
        browser.pauseApp();
        Browser.display.setCurrent(new javax.microedition.lcdui.Form("other"));
        browser.startApp();
        // The canvas may return after startApp without waiting, so the test polls up to 100 times
        // at 20 ms, about two seconds, before asserting.
        for (int i = 0; i < 100 && Browser.display.getCurrent() != DisplayHolder.getInstance(); i++)
            Thread.sleep(20);
        assertSame(DisplayHolder.getInstance(), Browser.display.getCurrent());
        assertSame(AppServices.current, AppServices.instance);

        // Fires the canvas's own exit command, then polls Browser.running the same way until it
        // turns false.
        DisplayHolder.getInstance().commandAction(DisplayHolder.getInstance().exitCommand, DisplayHolder.getInstance());
        for (int i = 0; i < 100 && Browser.running; i++)
            Thread.sleep(20);
        assertFalse(Browser.running);
    }
}
