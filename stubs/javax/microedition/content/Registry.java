/*
 * Stand-in for the content handler registry (JSR-211, javax.microedition.content), which the MIDP
 * host lacks: the handlers are those of the setting "applications" ("id=Name;id=Name"), each able
 * to execute; invoke prints the launch. Only the members AppHandler calls.
 */
package javax.microedition.content;

import java.io.IOException;
import java.util.Vector;

public class Registry {

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    /** The handlers of the setting "applications"; any invocation matches them all. */
    public ContentHandler[] findHandler(Invocation invocation) throws IOException {
        String list = System.getProperty("applications");
        Vector found = new Vector();
        int at = 0;
        while (list != null && at < list.length()) {
            int end = list.indexOf(';', at);
            String item = list.substring(at, end < 0 ? list.length() : end);
            int eq = item.indexOf('=');
            if (eq > 0)
                found.addElement(new ContentHandler(item.substring(0, eq), item.substring(eq + 1)));
            at = end < 0 ? list.length() : end + 1;
        }
        ContentHandler[] handlers = new ContentHandler[found.size()];
        found.copyInto(handlers);
        return handlers;
    }

    /** Launches the invocation's handler; the MIDlet need not exit. */
    public boolean invoke(Invocation invocation) throws IOException {
        ContentHandler[] handlers = findHandler(invocation);
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i].getID().equals(invocation.getID())) {
                System.out.println("launched " + invocation.getID());
                invocation.status = Invocation.OK;
                return false;
            }
        }
        invocation.status = Invocation.ERROR;
        throw new ContentHandlerException("No handler " + invocation.getID());
    }
}
