import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The main canvas: it shows the splash screen while the program starts.
 */
public class DisplayHolder extends Canvas implements CommandListener {

    /** The screen on display. */
    static Displayable current;

    private static DisplayHolder instance;

    final Command exitCommand = new Command("Exit", Command.EXIT, 1);

    static synchronized DisplayHolder getInstance() {
        if (instance == null) {
            instance = new DisplayHolder();
        }
        return instance;
    }

    private DisplayHolder() {
        addCommand(exitCommand);
        setCommandListener(this);
    }

    FontProvider fonts() {
        return FontCache.getInstance();
    }

    ValueHolder getClipboard() {
        return StringHolder.getInstance();
    }

    /** Puts the canvas on display. */
    void show() {
        current = this;
        Browser.display.setCurrent(this);
    }

    protected void paint(Graphics g) {
        GraphicsPainter painter = new GraphicsPainter(g);
        painter.fillRect(0, 0, getWidth(), getHeight(), 0xffffff);
        SplashScreen.draw(painter);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            new Thread(new ServiceRunner(AppServices.current)).start();
        }
    }
}
