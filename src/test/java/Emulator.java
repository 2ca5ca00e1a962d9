import org.microemu.app.Headless;

/** Starts the Browser MIDlet once in the headless MIDP host and waits for the start to finish. */
final class Emulator {
    private static boolean started;
    /** What the program printed. */
    static final java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            final java.io.PrintStream console = System.out;
            System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    output.write(b);
                    console.write(b);
                }
            }, true));
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Browser" });
                }
            }).start();
        }
        for (int i = 0; i < 600 && !AppServices.started; i++)
            Thread.sleep(50);
    }

    /** The pixels of an image, row by row. */
    static int[] pixels(javax.microedition.lcdui.Image image) {
        int[] px = new int[image.getWidth() * image.getHeight()];
        image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return px;
    }

    /** How many pixels of an image are exactly rgb. */
    static int ink(javax.microedition.lcdui.Image image, int rgb) {
        int[] px = pixels(image);
        int n = 0;
        for (int i = 0; i < px.length; i++)
            if ((px[i] & 0xffffff) == rgb)
                n++;
        return n;
    }
}
