/*
 * Stand-in for the content handler registry (JSR-211, javax.microedition.content), which the MIDP
 * host lacks: the handlers are those of the setting "applications" ("id=Name;id=Name"), each able
 * to execute; invoke records the launch. Only the members AppHandler calls.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public ContentHandlerException(String message) {
        super(message);
    }
}
