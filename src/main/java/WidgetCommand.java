/*
 * Runs the widget bridge commands that open a URL or close the window, reporting each outcome
 * through PlaybackService to the stored target and callback id. The constructor stores its inputs;
 * run parses the arguments, dispatches on the command name and then calls dispatchIfAsync. openUrl
 * depends on parseArgs having set urlName first, and closeWindow hands this command's source to
 * the application's virtual machine.
 */
import java.util.Vector;

/**
 * Commands for widget interfaces.
 */
public class WidgetCommand extends BridgeCommand implements Runnable {

  private int callbackId;
  private String urlName = null;
  private CallbackTarget target;
  private String command;
  private Vector args;
  
  /**
   * Only "url_name" is kept. Every pair is still passed to assign.
   */
  private void parseArgs() {
    int i;
    String name, value;
    int count = args.size() / 2;
    for (i = 0; i < count; i++) {
      name = (String) args.elementAt(i * 2);
      value = (String) args.elementAt(i * 2 + 1);
      assign(name, value);
      if (name.equals("url_name")) {
        urlName = value;
      }
    }
  }
  
  /**
   * Accepts the same two names that run dispatches on.
   */
  static boolean isSupported(String name) {
    if (name.equals("widget.openURL") ||
        name.equals("window.close")) {
      return true;
    }
    return false;
  }
  
  public WidgetCommand(CallbackTarget theTarget, int paramCallbackId, String paramCommand, Vector paramArgs) {
    callbackId = paramCallbackId;
    target = theTarget;
    command = paramCommand;
    args = paramArgs;
  }
  
  /**
   * Security failures report with their own status code; other exceptions share the general error
   * code.
   */
  public void run() {
    try {
      try {
        parseArgs();
        if (command.equals("widget.openURL")) {
          openUrl();
        } else if (command.equals("window.close")) {
          closeWindow();
        }
        dispatchIfAsync();
      } catch (SecurityException ex2) {
        PlaybackService.getInstance().request(target, callbackId, (byte) 2, (byte) 1, ex2.getMessage());
      } catch (Exception ex3) {
        PlaybackService.getInstance().request(target, callbackId, (byte) 5, (byte) 1, ex3.getMessage());
      }
    } finally {
    }
  }
  
  public static String normalizeUrl(String u) {
    String url = u;
    if (url.length() > 7) {
      if (!url.substring(0, 7).equals("http://") && !url.startsWith("https://")) {
        url = "http://" + u;
      }
    } else {
      url = "http://" + u;
    }
    return url;
  }
  
  /**
   * A failure inside openTab is reported with its own message. An earlier exception, such as a
   * null urlName when no url_name argument was passed, is reported as a general error.
   */
  public void openUrl() {
    try {
      try {
        String u = normalizeUrl(urlName);
        try {
          AppServices.instance.openTab(u);
          PlaybackService.getInstance().request(target, callbackId, (byte) 0, (byte) 1, "OK");
        } catch (Throwable t) {
          PlaybackService.getInstance()
            .request(target, callbackId, (byte) 5, (byte) 1, "widget.openURL: error while opening tab");
        }
      } catch (Exception ex2) {
        PlaybackService.getInstance()
          .request(target, callbackId, (byte) 5, (byte) 1, "widget.openURL: general error: " + ex2.getMessage());
      }
    } catch (Exception ex) {
    }
  }
  
  /**
   * Prepares the application, pushes this command's interned source string onto the VM and
   * executes. Any Throwable cancels the prepared call before the error is reported.
   */
  public void closeWindow() {
    try {
      try {
        try {
          AppServices.instance.prepare();
          AppServices.vm.push(AppServices.vm.internString(this.getSource()));
          AppServices.instance.execute(0, 75);
          PlaybackService.getInstance().request(target, callbackId, (byte) 0, (byte) 1, "OK");
        } catch (Throwable t) {
          AppServices.instance.cancel();
          PlaybackService.getInstance().request(target, callbackId, (byte) 5, (byte) 1, "window.close: error on closing window");
        }
      } catch (Exception ex2) {
        PlaybackService.getInstance()
          .request(target, callbackId, (byte) 5, (byte) 1, "window.close: general error: " + ex2.getMessage());
      }
    } catch (Exception ex) {
    }
  }
  
}
