/**
 * The input side of a loader: a ByteStream that has used up its input waits here until
 * setInput is called again.
 */
public interface Loader {
    void waitForInput(boolean block);
}
