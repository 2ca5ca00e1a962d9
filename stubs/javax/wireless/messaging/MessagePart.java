/*
 * Stand-in for the messaging device (WMA, javax.wireless.messaging), which the MIDP host lacks,
 * with only the members MessagingTask calls. The sms:// and mms:// connections are in
 * org.microemu.cldc.sms and org.microemu.cldc.mms, where the host looks for protocol handlers.
 */
package javax.wireless.messaging;

public class MessagePart {
    /** Largest part the device takes. */
    static final int MAX_SIZE = 300 * 1024;

    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;

    public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
            String contentLocation, String enc) throws SizeExceededException {
        if (length > MAX_SIZE)
            throw new SizeExceededException("part of " + length + " bytes");
        content = new byte[length];
        System.arraycopy(contents, offset, content, 0, length);
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }
}
