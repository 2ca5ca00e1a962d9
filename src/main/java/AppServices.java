import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * The application hub: it starts the program on its own thread, holds the main canvas, the
 * platform services and the record store, and encodes keyed records.
 */
public class AppServices implements Callback {

    /** The one instance, under both names. */
    static AppServices current;
    static AppServices instance;

    static DisplayHolder display;
    static Platform platform = new Platform();
    static RecordStoreHelper recordStore;
    static FileSystem fileSystem = new FileSystemImpl();
    /** The saved pages. */
    static SavedPagesManager savedPages = new SavedPagesManager(fileSystem);

    /** While set, the server's header 'g' does not reach the program. */
    static boolean isBusy;
    /** How often a tile decode that ran out of memory is tried again. */
    static int maxRetries = 2;

    static boolean verbose;
    static boolean traceEnabled;
    static int memoryStatus;
    /** Set once the start has run. */
    static volatile boolean started;

    /** The one interpreter, running the program image "/p". */
    static VirtualMachine vm;
    /** The VM's refs the host holds; they are marked and moved with each collection. */
    static int[] hostRefs = new int[16];

    /** The thread that has begun a call and pushes its arguments, or the VM's own thread. */
    private static Thread vmOwner;
    private static Thread vmThread;
    private static boolean callPending;
    private static int callRef;
    private static int callEntry;
    private static final Object vmLock = new Object();

    private static byte[] resourceBytes;
    private static OffsetTable offsetTable;

    AppServices(DisplayHolder display) {
        current = this;
        instance = this;
        AppServices.display = display;
    }

    void start() {
        new Thread(new MainRunner(this)).start();
    }

    void resume() {
        display.show();
    }

    /** The start: device profile, fonts, splash, tables and settings. */
    static void runMain() {
        display.show();
        DeviceProfile.detectDevice();
        DeviceProfile.probeFreeMemory();
        DeviceProfile.estimateHeapLimit();
        DeviceCapabilities.getInstance();
        verbose = "true".equals(DeviceBase.getSetting("verbose"));
        traceEnabled = "true".equals(DeviceBase.getSetting("trace"));
        DeviceBase.httpOnly = "true".equals(DeviceBase.getSetting("http-only"));
        initFonts();
        SplashScreen.init(null);
        SplashScreen.setProgressRange(0, 100);
        display.repaint();
        SplashScreen.setMessage("Loading tables");
        CharProperties.loadTables();
        SplashScreen.setProgress(20);
        TableLoader.migrateSettings();
        new TableLoader().bind(instance);
        LocaleSettings.getLocale();
        SplashScreen.setProgressRange(40, 90);
        SplashScreen.setMessage("Loading program");
        vmThread = Thread.currentThread();
        vmOwner = vmThread;
        vm = new VirtualMachine(instance);
        InputStream image = DeviceBase.openResource("/p");
        try {
            vm.load(image, null);
            vm.startCall();
        } catch (IOException e) {
            System.out.println("Program image: " + e);
        } finally {
            DeviceBase.closeQuietly(image);
        }
        SplashScreen.setProgressRange(90, 100);
        PlaybackService.getInstance().refresh();
        SplashScreen.setProgress(100);
        String home = DeviceBase.getSetting("home");
        if (home.length() > 0) {
            display.open(home);
        }
        started = true;
        runCalls();
    }

    /** Begins a call: the calling thread waits until the VM is free, then pushes the arguments. */
    void prepare() {
        synchronized (vmLock) {
            while (vmOwner != null && vmOwner != Thread.currentThread()) {
                try {
                    vmLock.wait();
                } catch (InterruptedException e) {
                }
            }
            vmOwner = Thread.currentThread();
        }
    }

    /** Runs the entry with receiver ref on the VM's thread, after the arguments pushed since prepare. */
    void execute(int ref, int entry) {
        synchronized (vmLock) {
            callRef = ref;
            callEntry = entry;
            callPending = true;
            vmOwner = vmThread;
            vmLock.notifyAll();
        }
    }

    /** Opens url in a tab: the program's entry 1. */
    void openTab(String url) {
        prepare();
        vm.push(vm.internString(url));
        vm.pushOperand(1);
        vm.pushOperand(0);
        vm.pushOperand(1);
        execute(0, 1);
    }

    /** Waits until the VM has run the calls handed to it. */
    void flush() {
        prepare();
        cancel();
    }

    /** Before the server's 'g' event: the calls before it are run first. */
    void mark() {
        flush();
    }

    /** A server record that failed its check is dropped. */
    void opInt(int id) {
        System.out.println("Record " + id + " refused");
    }

    /** Drops a begun call. */
    void cancel() {
        synchronized (vmLock) {
            if (vmOwner == Thread.currentThread()) {
                vmOwner = null;
                vmLock.notifyAll();
            }
        }
    }

    /** The VM's thread: it runs each call handed to it by execute. */
    private static void runCalls() {
        synchronized (vmLock) {
            vmOwner = null;
            vmLock.notifyAll();
        }
        while (true) {
            synchronized (vmLock) {
                while (!callPending) {
                    try {
                        vmLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                callPending = false;
            }
            try {
                vm.setFrame(callRef);
                vm.execute(vm.getClassEntry(callEntry));
            } catch (Throwable t) {
                System.out.println("Entry " + callEntry + ": " + t);
            }
            synchronized (vmLock) {
                vmOwner = null;
                vmLock.notifyAll();
            }
        }
    }

    // The VM's host callback

    public void requestCollect() {
        vm.collect(0);
    }

    public void releaseMemory(boolean urgent) {
        System.gc();
    }

    /**
     * Host natives: -43 prints a string; -44 opens a URL in the page; -45 takes a page's state
     * (object, title, source, favicon; width, height, extra block, timers); -46 closes the page;
     * -47 repaints once a page's images are decoded (x, y, width, height); -48 opens the URL of
     * an item of the page; -49 reports a download's state (id, state).
     */
    public void invokeNative(int id) {
        switch (id) {
        case -43:
            System.out.println(vm.readString(vm.pop()));
            break;
        case -44:
            display.open(vm.readString(vm.pop()));
            break;
        case -45: {
            vm.popOperand();
            vm.popOperand();
            int height = vm.popOperand();
            int width = vm.popOperand();
            vm.pop();
            vm.pop();
            int title = vm.pop();
            display.pageState(vm.pop(), width, height, title == 0 ? "" : vm.readString(title));
            break;
        }
        case -46:
            vm.pop();
            display.closePage();
            break;
        case -47:
            for (int i = 0; i < 4; i++) {
                vm.popOperand();
            }
            display.repaint();
            break;
        case -48:
            display.open(vm.readString(vm.pop()));
            break;
        case -49: {
            int state = vm.popOperand();
            display.downloadState(vm.popOperand(), state);
            break;
        }
        default:
            vm.raiseError(11, "Unknown native " + id);
        }
    }

    public void onUncaughtException() {
        int error = vm.pop();
        int message = vm.readWord(error);
        int trace = vm.readWordAt(error, 1);
        System.out.println("Uncaught: " + (message != 0 ? vm.readString(message) : "")
                + (trace != 0 ? "\n" + vm.readString(trace) : ""));
    }

    public void beforeCollect() {
        vm.markRefs(hostRefs, 0, hostRefs.length);
    }

    public void afterCollect() {
        vm.fixRefs(hostRefs, 0, hostRefs.length);
    }

    /** Host refs are translated in afterCollect. */
    public void onMoved(int oldRef, int newRef) {
    }

    public void onReleased(Object o) {
        if (o instanceof javax.microedition.io.Connection) {
            DeviceBase.closeQuietly((javax.microedition.io.Connection) o);
        } else if (o instanceof InputStream) {
            DeviceBase.closeQuietly((InputStream) o);
        }
    }

    public void onCodeLoaded() {
    }

    public void onLoaded() {
    }

    public void onProgress(int percent) {
        SplashScreen.setProgress(percent);
    }

    // Transfer listener members: the hub has no transfer of its own.

    public void onStart() {
    }

    public void onSize(int i) {
    }

    public void onDone() {
    }

    public void onError() {
    }

    public void onClose() {
    }

    public void onCancel() {
    }

    public void onRange(int i, int j) {
    }

    public void onResult(Object obj) {
    }

    public void onReset() {
    }

    public void onActive(boolean flag) {
    }

    /**
     * The tiny bitmap fonts, and the size classes: a pixel size up to a class's height takes that
     * class.
     */
    private static void initFonts() {
        try {
            DeviceBase.tinyFont = new TextRenderer(false, ImageToolkit.decoder);
            DeviceBase.tinyBoldFont = new TextRenderer(true, ImageToolkit.decoder);
        } catch (IOException e) {
            DeviceBase.tinyFontDisabled = true;
        }
        FontCache fonts = FontCache.getInstance();
        fonts.configure(fonts.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight(),
                fonts.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(),
                fonts.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(),
                DeviceBase.tinyFontDisabled ? 0 : DeviceBase.tinyFont.getHeight());
    }

    /** The resource blob "/r". */
    static synchronized byte[] loadBytes() throws IOException {
        if (resourceBytes == null) {
            InputStream in = DeviceBase.openResource("/r");
            try {
                resourceBytes = DeviceBase.readAll(in);
            } finally {
                DeviceBase.closeQuietly(in);
            }
        }
        return resourceBytes;
    }

    static synchronized OffsetTable getOffsetTable() throws IOException {
        if (offsetTable == null) {
            offsetTable = new OffsetTable(loadBytes());
        }
        return offsetTable;
    }

    // Keyed records: the value bytes, the key (u16 length and UTF-8), and the value length as an
    // int at the end.

    static byte[] encode(String key, byte[] value, int off, int len) {
        byte[] raw = new byte[len + 2 + Utf8Codec.sizeOf(key) + 4];
        System.arraycopy(value, off, raw, 0, len);
        Utf8Codec.writeString(key, raw, len);
        Utf8Codec.writeInt(len, raw, raw.length - 4);
        return raw;
    }

    static int lengthOf(byte[] raw) {
        return Utf8Codec.readInt(raw, raw.length - 4);
    }

    static boolean isValid(byte[] raw) {
        if (raw == null || raw.length < 6) {
            return false;
        }
        int len = lengthOf(raw);
        return len >= 0 && len <= raw.length - 6
                && len + 2 + Utf8Codec.readUnsignedShort(raw, len) == raw.length - 4
                && Utf8Codec.isValid(raw, len + 2, raw.length - 6 - len);
    }

    /** The key stored at off. */
    static String payloadOf(byte[] raw, int off) {
        return Utf8Codec.readString(raw, off);
    }

    /** The record store of a bucket. */
    static String buildPrefix(int id) {
        return "records" + id;
    }

    /** The key of a name in a bucket. */
    static String buildName(int id, String name) {
        return id + "/" + name;
    }

    /** The bucket of a key made by buildName, or -1. */
    static int parseId(String key) {
        try {
            return Integer.parseInt(key.substring(0, key.indexOf('/')));
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
