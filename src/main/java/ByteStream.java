import java.io.IOException;

// ByteStream: Common interface for low level decompressing byte streams

public interface ByteStream
{

    /**
     * ImageDecoder calls setOutput, setInput, then read with a null array and the output length,
     * then close.
     */
    public abstract void setMode(int mode);

    // Output buffer
    public abstract void setOutput(byte[] array);

    // Setup load callback
    public abstract void setCallback(Loader loader);

    // Input data
    public abstract void setInput(byte[] array, int offset, int length);

    // Decoding operation
    public abstract int read(byte[] array, int offset, int length) throws IOException;

    public abstract int available();

    // Close the stream
    public abstract void close();

}
