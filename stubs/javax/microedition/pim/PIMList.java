/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which the MIDP host lacks: an
 * in-memory store of contacts, events and to-dos with only the members the bridge commands call.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    void close() throws PIMException;
    Enumeration items() throws PIMException;
    /** The items whose fields hold the template's values: text by case-insensitive substring, the rest by equality. */
    Enumeration items(PIMItem matching) throws PIMException;
    boolean isSupportedField(int field);
    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);
    int stringArraySize(int stringArrayField);
}
