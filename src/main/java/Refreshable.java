import java.io.IOException;

/**
 * A connection that can be closed.
 */
public interface Refreshable {
    void close() throws IOException;
}
