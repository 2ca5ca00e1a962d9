import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A page (tab): it loads a URL through the channel, one TileLayer per page block, and keeps the
 * page's state: form values, the search, the text selection and the caret. Its interpreter object
 * is the receiver of the page's events.
 */
public class ConnectionWorker implements Runnable {

    /** Redirect target set by the server's header 'r'. */
    String fallbackUrl;
    /** The text searched for in the page. */
    String currentUrl;
    /** The selected search match, -1 for none. */
    int selected = -1;
    /** Form field values by name. */
    Hashtable params = new Hashtable();
    int pendingBytes;
    /** File upload fields: name to {path, Integer size}. */
    Hashtable paramTable;
    /** Lines whose visibility a fold changed. */
    Vector pendingChunks = new Vector();
    /** The text selection of the page. */
    TextEditor textEditor;
    /** The caret of the page. */
    CaretRenderer caretRenderer;
    /** Frees memory when a page runs out of it. */
    final ConnectionWorker recovery = this;

    private static int bytesPerSecond;

    private String url;
    private String query;
    /** Form data sent with the request, or null. */
    private String data;
    private int phase;
    private int flags;
    private int bytes;
    private int depth;
    private int lastDuration;
    private int viewWidth;
    private int viewHeight;
    private ResourceReader reader;
    private TileLayer layer;
    /** The slot of AppServices.hostRefs that holds the interpreter object. */
    private final int objectSlot;

    ConnectionWorker(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        AppServices.instance.prepare();
        int slot = 0;
        while (AppServices.hostRefs[slot] != 0)
            slot++;
        AppServices.hostRefs[slot] = AppServices.vm.allocWithType(10, 3);
        objectSlot = slot;
        AppServices.instance.cancel();
    }

    /** Loads url on a thread of its own; the page on display stays until the new one arrives. */
    void load(String url) {
        load(url, null);
    }

    /** Sends a form's data to the server for the page url. */
    void load(String url, String data) {
        abort();
        this.url = url;
        this.data = data;
        int q = url.indexOf('?');
        query = q < 0 ? null : url.substring(q + 1);
        fallbackUrl = null;
        new Thread(this).start();
    }

    public void run() {
        Object[] tables = new Object[94];
        int[] state = new int[94];
        state[29] = 1;
        state[0x26] = viewWidth;
        tables[0x35] = url;
        tables[0x36] = data;
        DeviceBase.reset();
        ResourceReader reader = CallbackTarget.openReader(tables, state, Urls.hash(url, data));
        this.reader = reader;
        DataInputStream stream = new DataInputStream(reader);
        TileLayer previous = layer;
        try {
            while (true) {
                int base = reader.getPosition();
                int high = stream.read();
                if (high < 0)
                    break;
                TileLayer next = new TileLayer(this, previous, true);
                next.setSize(viewWidth, viewHeight);
                next.readBlock(reader, stream, base, high);
                show(next);
                previous = next;
            }
            setPhase(5);
        } catch (Throwable t) {
            if (fallbackUrl != null && reader == this.reader) {
                load(fallbackUrl);
                return;
            }
            setPhase(7);
        } finally {
            DeviceBase.closeQuietly(reader);
        }
    }

    /** Opens a saved page from its file. */
    void loadSaved(String file) {
        abort();
        url = file;
        query = null;
        TileLayer saved = new TileLayer(this, null, false);
        saved.setSize(viewWidth, viewHeight);
        saved.loadByName(file);
        if (phase == 5) {
            show(saved);
        }
    }

    private synchronized void show(TileLayer next) {
        String saved = DeviceBase.getSetting(loginKey());
        if (next.lookupKey(1) != null && saved.indexOf('\n') >= 0) {
            AppServices.instance.prepare();
            try {
                AppServices.vm.beginRefArray(4);
                AppServices.vm.addString("0");
                AppServices.vm.addString(saved.substring(0, saved.indexOf('\n')));
                AppServices.vm.addString("1");
                AppServices.vm.addString(saved.substring(saved.indexOf('\n') + 1));
                next.loadStore(AppServices.vm.takeResult());
            } finally {
                AppServices.instance.cancel();
            }
        }
        layer = next;
        textEditor = new TextEditor(next);
        caretRenderer = new CaretRenderer(next);
        DeviceBase.refresh(true);
    }

    /** The page on display, or null. */
    synchronized TileLayer getLayer() {
        return layer;
    }

    /** The setting that holds the login saved for this page: user and password. */
    String loginKey() {
        int q = url.indexOf('?');
        return "login " + (q < 0 ? url : url.substring(0, q));
    }

    /** Keeps the login of a submitted form for the next visit. */
    void saveLogin(TileLayer layer) {
        String user = layer.lookupKey(0);
        if (user != null && params.get(user) != null) {
            DeviceBase.putSetting(loginKey(), params.get(user) + "\n" + params.get(layer.lookupKey(1)), true);
        }
    }

    int getFlags() {
        return flags;
    }

    void addBytes(int n) {
        bytes += n;
    }

    /** 3 reading, 5 loaded, 7 failed. */
    void setPhase(int phase) {
        this.phase = phase;
        DeviceBase.refresh(true);
    }

    int getPhase() {
        return phase;
    }

    /** Stops loading. */
    void abort() {
        ResourceReader reader = this.reader;
        this.reader = null;
        if (reader != null)
            reader.close();
    }

    String getUrl() {
        return url;
    }

    String getQuery() {
        return query;
    }

    void setLastDuration(int duration) {
        lastDuration = duration;
    }

    /** The body length of the block being read. */
    void setDepth(int bodyLength) {
        depth = bodyLength;
    }

    /** Frees memory: the page's image cache, then a collection. */
    void attempt(boolean harder) {
        TileLayer layer = this.layer;
        if (layer != null)
            layer.setCacheLimit(harder ? 1 : DeviceBase.cacheKb * 512);
        System.gc();
    }

    /** Whether the page runs its timers itself. */
    boolean isEnabled() {
        return false;
    }

    static void recordDuration(int bytesPerSec) {
        bytesPerSecond = bytesPerSec;
    }

    /** The viewport width in pixels. */
    int getTimeout() {
        return viewWidth;
    }

    /** The interpreter object of the page. */
    int getRetryCount() {
        return AppServices.hostRefs[objectSlot];
    }

    /** The interpreter object that receives the dirty rectangle. */
    int stateHandle() {
        return getRetryCount();
    }

    /** The font of form fields. */
    int getMaxSize() {
        return 12 << 3;
    }

    void storeParam(String value, int kind, String name) {
        params.put(name, value);
    }
}
