/*
 * Shows a static splash screen with a brand logo, a main logo, a progress bar and an optional
 * status line. init loads the version and a layout from the "splash" record store, applies its
 * colors, images and positions, falls back to built-in images, and marks the screen initialized;
 * storeSplash writes those records. draw paints everything, and setProgressRange, setProgress and
 * setMessage update state and repaint only the strip they affect. Each of these returns early
 * before init has run or while paused is set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Splash screen with logos, a progress bar and a status message.
 */
public class SplashScreen {
    
    /**
     * Read by init from the first "splash" record and updated by storeSplash.
     */
    public static int       splashVersion;
    // Drawing info
    private static boolean          initialized;
    private static Image2             brandLogo;
    /**
     * The second argument sets the percent flag: here 40 percent of the screen height, which
     * resolve turns into the logo's centre line.
     */
    private static CssLength        brandLogoVpos       = new CssLength(40, true);
    private static Image2             mainLogo;
    private static CssLength        mainLogoVpos        = new CssLength(45, true);
    private static Image2             progressEmpty;
    private static Image2             progressFull;
    private static int              backgroundColor     = 0xffffff;
    private static CssLength        progressEdge;
    private static CssLength        progressBarVpos     = new CssLength(85, true);
    /**
     * 174 pixels, capped at the screen width in draw.
     */
    private static CssLength        progressBarWidth    = new CssLength(174, false);
    /**
     * Not a percentage: the label sits this many pixels below the bar.
     */
    private static CssLength        progressLabelVpos   = new CssLength(5, false);
    private static int              labelColor          = 0xffffff;
    /**
     * Taller of the empty and full bar images, set by init.
     */
    private static int              progressHeight;
    // Progress bar dynamic info
    private static int              progressStart;
    private static int              progressEnd;
    private static String           message;
    private static int              messageWidth;
    /**
     * Current fill in thousandths of the bar, 0..1000.
     */
    private static int              progress;
    // Misc stuff
    private static boolean          paused;
    private static ResourceFile     resourceFile;
    private static FontMetrics              fontMetrics;
    
    // Misc init
    static {
        // Size of the fixed end caps of each bar image; drawSegment resolves it against the image
        // width.
        progressEdge = new CssLength(10, false);
    }
    
    /**
     * Sets the progress range.
     */
    public static void setProgressRange(int startPercent, int endPercent) {
        if (!initialized)  {
            return;
        }
        if (paused) {
            return;
        }
        // Both are percentages of the whole bar, scaled here to progress units. Later setProgress
        // values are relative to this range.
        progressStart = startPercent * 10;
        progressEnd = endPercent * 10;
        setProgress(0);
    }
    
    /**
     * Takes the background color from the top left pixel
     * of the main logo.
     */
    private static void sampleBackgroundColor() {
        // Reads the whole image into an int array only to take pixel 0. init calls this every
        // time, so it overrides any background color from the stored layout.
        int w = mainLogo.getWidth();
        int h = mainLogo.getHeight();
        int[] pixels = new int[w * h];
        mainLogo.getRgb(pixels, 0, w, 0, 0, w, h);
        backgroundColor = pixels[0];
    }
    
    /**
     * Invalidate resources.
     */
    public static synchronized void reset() {
        // Leaves splashVersion, progress and message as they are; the next init reloads everything
        // else.
        initialized = false;
        brandLogo = null;
        mainLogo = null;
        progressEmpty = null;
        progressFull = null;
        resourceFile = null;
    }
    
    /**
     * Checks if splash screen has been initialized.
     */
    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Loads splash screen images and layout from saved resources.
     */
    public static void init(Image2 logo) {
        // Every load step has its own try block, so a failure in one still lets the later defaults
        // and fallbacks apply. If already initialized, only the background color is sampled again.
        if (!initialized) {
            try {
                if (AppServices.recordStore.exists("splash")) {
                    byte[] b;
                    b = AppServices.recordStore.readRecord("splash", 1);
                    if (b != null) {
                        // The version is the int at the start of the first record; the second
                        // record holds the layout.
                        splashVersion = Utf8Codec.readInt(b, 0);
                    }
                    b = AppServices.recordStore.readRecord("splash", 2);
                    if (b != null) {
                        resourceFile = new ResourceFile(new DataInputStream(new ByteArrayInputStream(b)));
                    }
                }
            } catch (Throwable t) {
            }
            try {
                if (resourceFile != null) {
                    // Values missing from the layout keep the current defaults; missing images
                    // stay null and get the built-in fallbacks below.
                    backgroundColor = resourceFile.getHexInt("background", "color", backgroundColor);
                    brandLogo = resourceFile.getImage("brand-logo", "bitmap");
                    brandLogoVpos = resourceFile.getCssLength("brand-logo", "vpos", brandLogoVpos);
                    mainLogo = resourceFile.getImage("opera-logo", "bitmap");
                    mainLogoVpos = resourceFile.getCssLength("opera-logo", "vpos", mainLogoVpos);
                    progressBarVpos = resourceFile.getCssLength("progress-bar", "vpos", progressBarVpos);
                    progressBarWidth = resourceFile.getCssLength("progress-bar", "width", progressBarWidth);
                    progressEdge = resourceFile.getCssLength("progress-bar", "edge", progressEdge);
                    progressEmpty = resourceFile.getImage("progress-bar", "empty");
                    progressFull = resourceFile.getImage("progress-bar", "full");
                    progressLabelVpos = resourceFile.getCssLength("progress-label", "vpos", progressLabelVpos);
                    labelColor = resourceFile.getHexInt("progress-label", "color", labelColor);
                }
            } catch (Throwable t) {
            }
            try {
                if (mainLogo == null) {
                    mainLogo = DeviceBase.createImage(0x8003, false);
                }
                if (progressEmpty == null) {
                    progressEmpty = DeviceBase.createImage(0x8004, false);
                }
                if (progressFull == null) {
                    progressFull = DeviceBase.createImage(0x8005, false);
                }
            } catch (Throwable t) {
            }
            // A logo argument always replaces the stored or built-in main logo. The second
            // createImage covers the case where the block above failed before the main logo was
            // set.
            try {
                if (logo != null) {
                    mainLogo = logo;
                } else if (mainLogo == null) {
                    mainLogo = DeviceBase.createImage(0x8003, false);
                }
            } catch (Throwable t) {
            }
            fontMetrics = AppServices.display.fonts().getFont(64, 0, 8);
            progressHeight = Math.max(progressEmpty.getHeight(), progressFull.getHeight());
            initialized = true;
        }
        sampleBackgroundColor();
    }
    
    /**
     * Stores splash screen version and layout data.
     */
    public static void storeSplash(int version, byte[] layouted) {
        // Clears the store first so init never reads a stale layout. An invalid layout is left
        // out, and splashVersion changes only after the version record has been added.
        AppServices.recordStore.clearStore("splash");
        byte[] v = new byte[4];
        Utf8Codec.writeInt(version, v, 0);
        try {
            AppServices.recordStore.addRecord("splash", v);
            splashVersion = version;
            if (ResourceFile.isValid(layouted)) {
                AppServices.recordStore.addRecord("splash", layouted);
            }
        } catch (IOException e) {
        }
    }
    
    /**
     * Sets visible status message.
     *
     * @param message new message
     */
    public static void setMessage(String message) {
        if (!initialized) {
            return;
        }
        if (paused) {
            return;
        }
        // The status line is shown only in verbose or trace mode.
        if (!AppServices.verbose && !AppServices.traceEnabled) {
            return;
        }
        SplashScreen.message = message;
        // Width is cached so draw can centre the text without measuring it again.
        messageWidth = fontMetrics.stringWidth(SplashScreen.message);
        try {
            AppServices.display.repaint(0, messageY(), AppServices.display.getWidth(), fontMetrics.getHeight());
        } catch (Throwable t) {
        }
    }
    
    /**
     * Draws splash screen
     */
    public static synchronized void draw(Graphics2 g) {
        // Synchronized like reset, so reset cannot null the images while drawing is in progress.
        if (!initialized) {
            return;
        }
        if (paused) {
            return;
        }
        int screenWidth = AppServices.display.getWidth();
        g.fillRect(0, 0, screenWidth, AppServices.display.getHeight(), backgroundColor);
        if (brandLogo != null) {
            // Centres the brand logo horizontally and on its resolved vertical position.
            g.drawImage(brandLogo, (screenWidth - brandLogo.getWidth()) / 2, brandLogoVpos.resolve(AppServices.display.getHeight()) - brandLogo.getHeight() / 2);
        }
        if (mainLogo != null) {
            g.drawImage(mainLogo, (screenWidth - mainLogo.getWidth()) / 2, mainLogoY());
        }
        int barWidth = Math.min(progressBarWidth.resolve(screenWidth), AppServices.display.getWidth());
        int progressX = (screenWidth - barWidth) / 2;
        drawSegment(g, progressEmpty, progressX, progressY(), barWidth, progressHeight);
        // The full image is stretched over progress/1000 of the bar. Example: a 174-pixel bar at
        // progress 400 gets 69 filled pixels.
        drawSegment(g, progressFull, progressX, progressY(), (barWidth * progress) / 0x3E8, progressHeight);
        if (message != null) {
            g.drawString(message, (screenWidth - messageWidth) / 2, messageY(), fontMetrics, labelColor);
        }
    }
    
    /**
     * Sets the progress indicator.
     *
     * @param percent 0..100% progress value in current range
     */
    public static void setProgress(int percent) {
        if (!initialized) {
            return;
        }
        if (paused) {
            return;
        }
        // Only the upper bound of 1000 is enforced, and the strip is repainted only when the value
        // changes.
        int newProgress = Math.min(progressStart + (((progressEnd - progressStart) * percent) / 100), 0x3E8);
        if (newProgress != progress) {
            progress = newProgress;
            AppServices.display.repaint(0, progressY(), AppServices.display.getWidth(), progressHeight);
        }
    }
    
    /** Returns Y position of the main logo image. */
    private static int mainLogoY() {
        // A percentage centres the logo on that fraction of the screen height; pixels place its
        // bottom that far above the bar. Example: bar top 200, 45 pixels, logo height 60 gives y =
        // 95.
        if (mainLogoVpos.percent) {
            return mainLogoVpos.resolve(AppServices.display.getHeight()) - mainLogo.getHeight() / 2;
        }
        return progressY() - mainLogoVpos.value - mainLogo.getHeight();
    }
    
    /** Returns Y position of the status text label. */
    private static int messageY() {
        // A percentage centres the text on that fraction of the height; otherwise the text starts
        // that many pixels below the bar.
        if (progressLabelVpos.percent) {
            return progressLabelVpos.resolve(AppServices.display.getHeight()) - fontMetrics.getHeight() / 2;
        }
        return progressY() + progressHeight + progressLabelVpos.value;
    }
    
    /**
     * Returns top edge Y of the progress bar.
     */
    private static int progressY() {
        // The resolved position is the bar's centre line, so half the height is subtracted.
        return progressBarVpos.resolve(AppServices.display.getHeight()) - progressHeight / 2;
    }
    
    /**
     * Draws progress bar segment which has stretchable connecting part.
     */
    private static void drawSegment(Graphics2 g, Image2 bar, int x, int y, int width, int height) {
        // Three-slice drawing: the left and right edges are copied as they are and the middle
        // column range is stretched to fill the width. The edge is limited to a third of the image
        // and half the target width. Example: a 30-pixel image with a 10-pixel edge, drawn 69
        // wide, gets 10-pixel caps and 10 middle pixels stretched to 49.
        if (height > bar.getHeight()) {
            // Centres the shorter image vertically within the shared bar height.
            y += (height - bar.getHeight()) / 2;
        }
        int edge = progressEdge.resolve(bar.getWidth());
        int edgeSize = Math.min(bar.getWidth() / 3, Math.min(width / 2, edge));
        g.drawImageRegion(bar, 0, 0, edgeSize, bar.getHeight(), x, y);
        g.drawImageRegion(bar, bar.getWidth() - edgeSize, 0, edgeSize, bar.getHeight(), x + width - edgeSize, y);
        g.drawImageTransformed(bar, edgeSize, 0, bar.getWidth() - edgeSize * 2, bar.getHeight(), x + edgeSize, y, width - edgeSize * 2, bar.getHeight());
    }
}
