/*
 * Stand-in for the messaging device (WMA, javax.wireless.messaging), which the MIDP host lacks,
 * with only the members MessagingTask calls. The sms:// and mms:// connections are in
 * org.microemu.cldc.sms and org.microemu.cldc.mms, where the host looks for protocol handlers.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
    public SizeExceededException(String message) {
        super(message);
    }
}
