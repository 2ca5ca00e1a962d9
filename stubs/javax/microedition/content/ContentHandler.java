/*
 * Stand-in for the content handler registry (JSR-211, javax.microedition.content), which the MIDP
 * host lacks: the handlers are those of the setting "applications" ("id=Name;id=Name"), each able
 * to execute; invoke records the launch. Only the members AppHandler calls.
 */
package javax.microedition.content;

public class ContentHandler {
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_EXECUTE = "execute";

    private final String id;
    private final String name;

    ContentHandler(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getActionCount() {
        return 1;
    }

    public String getAction(int index) {
        return ACTION_EXECUTE;
    }

    public String getAppName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public boolean hasAction(String action) {
        return ACTION_EXECUTE.equals(action);
    }
}
