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
}
