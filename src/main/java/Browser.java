import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
    protected static boolean running = false;
    protected boolean paused;
    static boolean active;
    static Display display;
    static Browser instance;

    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        if (paused) {
            paused = false;
            AppServices.current.resume();
        } else if (!running) {
            running = true;
            AppServices.recordStore = new RecordStoreHelper();
            AppServices appServices = new AppServices(DisplayHolder.getInstance());
            appServices.start();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Browser.running = false;
    }

    protected void pauseApp() {
        paused = true;
    }

    static void exit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }
}
