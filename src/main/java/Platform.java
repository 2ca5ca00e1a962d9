/**
 * The platform services the page and image code reach through AppServices.platform; its static
 * helpers are DeviceBase's.
 */
public class Platform extends DeviceBase {

    /** Set while decoding should stop; decodes then return null. */
    boolean cancelled;

    public ValueHolder getClipboard() {
        return StringHolder.getInstance();
    }

    public ImageDecoder imageFactory() {
        return ImageToolkit.decoder;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Whether pages can be saved. */
    public boolean isReady() {
        return AppServices.savedPages.isReady();
    }

    /** Text the server hands over goes to the clipboard. */
    public void storeText(String text) {
        getClipboard().setValue(text);
    }

    /** A fresh raw-inflate stream. */
    public ByteStream newByteStream() {
        return new DeflateInputStream();
    }

    /** The host's name of a key, as Canvas.getKeyName gives it. */
    public String keyName(int keyCode) {
        return DisplayHolder.getInstance().getKeyName(keyCode);
    }
}
