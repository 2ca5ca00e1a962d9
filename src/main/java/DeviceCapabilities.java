/**
 * Records which optional device APIs are present by checking, once, whether the platform defines
 * certain system properties, and exposes some of these flags through static getters that share one
 * lazily created instance.
 */
class DeviceCapabilities {

    protected static DeviceCapabilities instance;

    protected boolean location;

    /**
     * Each flag is true only when the named property is defined; the property's value is never
     * examined.
     */
    protected boolean fileConnection = System.getProperty(
            "microedition.io.file.FileConnection.version") != null;

    protected boolean pim = System.getProperty("microedition.pim.version") != null;

    protected boolean bluetooth = System.getProperty("javax.bluetooth.LocalDevice") != null;

    protected boolean messaging = System.getProperty("wireless.messaging.version") != null;

    protected boolean audioCapture = System.getProperty("supports.audio.capture") != null;

    protected boolean videoCapture = System.getProperty("supports.video.capture") != null;

    protected boolean chapi;

    /**
     * The first call creates the instance, so the property checks run once; later calls return
     * that same object.
     */
    protected static DeviceCapabilities getInstance() {
        if (instance == null) {
            instance = new DeviceCapabilities();
        }
        return instance;
    }

    DeviceCapabilities() {
        location = System.getProperty("microedition.location.version") != null;
        chapi = System.getProperty("microedition.chapi.version") != null;
    }

    public static boolean isPim() {
        return getInstance().pim;
    }

    public static boolean getMessaging() {
        return getInstance().messaging;
    }

    public static boolean getLocation() {
        return getInstance().location;
    }
}
