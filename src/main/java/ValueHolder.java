/**
 * Contract for a string value that can be read, replaced and checked for availability.
 */
public interface ValueHolder {
    String getValue();
    void setValue(String value);
    boolean isAvailable();
}
