/*
 * Stand-in for the content handler registry (JSR-211, javax.microedition.content), which the MIDP
 * host lacks: the handlers are those of the setting "applications" ("id=Name;id=Name"), each able
 * to execute; invoke records the launch. Only the members AppHandler calls.
 */
package javax.microedition.content;

public class Invocation {
    public static final int OK = 5;
    public static final int ERROR = 6;

    private final String url;
    private final String type;
    private final String id;
    private final String action;
    int status;

    public Invocation(String url, String type) {
        this(url, type, null, false, null);
    }

    public Invocation(String url, String type, String id, boolean responseRequired, String action) {
        this.url = url;
        this.type = type;
        this.id = id;
        this.action = action;
    }

    public String getID() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public int getStatus() {
        return status;
    }
}
