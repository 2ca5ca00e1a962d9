/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which the MIDP host lacks: an
 * in-memory store of contacts, events and to-dos with only the members the bridge commands call.
 */
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    void commit() throws PIMException;
    int countValues(int field);
    int getAttributes(int field, int index);
    String getString(int field, int index);
    void addString(int field, int attributes, String value);
    void setString(int field, int index, int attributes, String value);
    String[] getStringArray(int field, int index);
    void addStringArray(int field, int attributes, String[] value);
    void setStringArray(int field, int index, int attributes, String[] value);
    long getDate(int field, int index);
    void addDate(int field, int attributes, long value);
    void setDate(int field, int index, int attributes, long value);
    int getInt(int field, int index);
    void addInt(int field, int attributes, int value);
    void setInt(int field, int index, int attributes, int value);
    boolean getBoolean(int field, int index);
    void addBoolean(int field, int attributes, boolean value);
    void setBoolean(int field, int index, int attributes, boolean value);
}
