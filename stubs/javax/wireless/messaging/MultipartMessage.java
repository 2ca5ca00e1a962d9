/*
 * Stand-in for the messaging device (WMA, javax.wireless.messaging), which the MIDP host lacks,
 * with only the members MessagingTask calls. The sms:// and mms:// connections are in
 * org.microemu.cldc.sms and org.microemu.cldc.mms, where the host looks for protocol handlers.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    void setSubject(String subject);
    String getSubject();
    void addMessagePart(MessagePart part) throws SizeExceededException;
    MessagePart[] getMessageParts();
    void setStartContentId(String contentId);
}
