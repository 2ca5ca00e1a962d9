/*
 * Handles a "widget.notify" command as a Runnable: it pulls the _source and message values out of
 * the alternating key/value params, shows them as a notice through AppServices.display, and
 * replies through PlaybackService with status 0, type 1 and the text "OK".
 */
import java.util.Vector;

public class WidgetNotifier implements Runnable {
	private String message;
	private String source;
	private int id;
	private CallbackTarget target;
	private Vector params;
	
    /**
     * Exact, case-sensitive match on the method name.
     */
    static boolean isWidgetNotify(String method) {
        if (method.equals("widget.notify")) {
            return true;
        }
        return false;
    }

    
    public WidgetNotifier (CallbackTarget target,int id,Vector params) {
		this.id = id;
		this.target = target;
		this.params = params;
	}

    public void run() {
    	handle();
	}
    
    /**
     * Params alternate name and value; an odd trailing element is ignored, unknown names are
     * skipped, a repeated name keeps its last value, and a name that never appears leaves its
     * field null.
     */
    private void parseParams() {
        int i;
        String name;
        int elements = this.params.size();
        int pairs = elements / 2;
        for (i = 0; i < pairs; ++i) {
            name = (String)this.params.elementAt(i * 2);
            String value = (String)this.params.elementAt(i * 2+1);
            if (name.equals("_source")) {
                this.source = value;
                continue;
            }
            if (name.equals("message")) {
                this.message = value;
                continue;
            }
        }
    }

    /** Shows the message to the tab the command came from, and answers "OK". */
    private void handle() {
        this.parseParams();
        AppServices.display.showNotice(this.source, this.message);
        PlaybackService.getInstance().request(this.target, this.id, (byte) 0, (byte) 1, "OK");
    }
}
