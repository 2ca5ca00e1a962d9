/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which the MIDP host lacks: an
 * in-memory store of contacts, events and to-dos with only the members the bridge commands call.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** An item: per field a list of {Integer attributes, value}. */
class MemoryItem implements Contact, Event, ToDo {
    private final MemoryList list;
    private final Hashtable fields = new Hashtable();

    MemoryItem(MemoryList list) {
        this.list = list;
    }

    /**
     * Commit here only stores the item in its list and cannot fail, whereas JSR-75 commit throws
     * PIMException, for example when the list is closed.
     */
    public void commit() {
        list.commit(this);
    }

    private Vector values(int field) {
        Vector values = (Vector) fields.get(new Integer(field));
        if (values == null) {
            values = new Vector();
            fields.put(new Integer(field), values);
        }
        return values;
    }

    /** The value at index; a missing one throws. */
    private Object value(int field, int index) {
        return ((Object[]) values(field).elementAt(index))[1];
    }

    /** Phone numbers, mail addresses and postal addresses take several values, other fields one. */
    private void add(int field, int attributes, Object value) {
        Vector values = values(field);
        // JSR-75 takes each field's limit from the list's maxValues; here the limit comes only
        // from the list type and field, as the comment above says.
        boolean several = list.uidField() == Contact.UID
                && (field == Contact.TEL || field == Contact.EMAIL || field == Contact.ADDR);
        if (!several && !values.isEmpty())
            throw new FieldFullException("field " + field + " is full");
        values.addElement(new Object[] { new Integer(attributes), value });
    }

    private void set(int field, int index, int attributes, Object value) {
        values(field).setElementAt(new Object[] { new Integer(attributes), value }, index);
    }

    /**
     * Every field is accepted here, and a field never set counts zero values, whereas JSR-75
     * throws UnsupportedFieldException for a field the list does not support.
     */
    public int countValues(int field) {
        return values(field).size();
    }

    public int getAttributes(int field, int index) {
        return ((Integer) ((Object[]) values(field).elementAt(index))[0]).intValue();
    }

    public String getString(int field, int index) {
        return (String) value(field, index);
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, value);
    }

    public void setString(int field, int index, int attributes, String value) {
        set(field, index, attributes, value);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) value(field, index);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, attributes, value);
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        set(field, index, attributes, value);
    }

    public long getDate(int field, int index) {
        return ((Long) value(field, index)).longValue();
    }

    public void addDate(int field, int attributes, long value) {
        add(field, attributes, new Long(value));
    }

    public void setDate(int field, int index, int attributes, long value) {
        set(field, index, attributes, new Long(value));
    }

    public int getInt(int field, int index) {
        return ((Integer) value(field, index)).intValue();
    }

    public void addInt(int field, int attributes, int value) {
        add(field, attributes, new Integer(value));
    }

    public void setInt(int field, int index, int attributes, int value) {
        set(field, index, attributes, new Integer(value));
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) value(field, index)).booleanValue();
    }

    public void addBoolean(int field, int attributes, boolean value) {
        add(field, attributes, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setBoolean(int field, int index, int attributes, boolean value) {
        set(field, index, attributes, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /** Whether every value of the template stands in this item. */
    boolean matches(MemoryItem template) {
        for (Enumeration e = template.fields.keys(); e.hasMoreElements();) {
            Integer field = (Integer) e.nextElement();
            Vector wanted = (Vector) template.fields.get(field);
            for (int i = 0; i < wanted.size(); i++)
                if (!holds(values(field.intValue()), ((Object[]) wanted.elementAt(i))[1]))
                    return false;
        }
        return true;
    }

    private static boolean holds(Vector values, Object wanted) {
        for (int i = 0; i < values.size(); i++) {
            Object value = ((Object[]) values.elementAt(i))[1];
            if (wanted instanceof String && value instanceof String
                    && ((String) value).toLowerCase().indexOf(((String) wanted).toLowerCase()) >= 0)
                return true;
            if (wanted instanceof String[] && value instanceof String[] && holdsAll((String[]) value, (String[]) wanted))
                return true;
            if (wanted.equals(value))
                return true;
        }
        return false;
    }

    private static boolean holdsAll(String[] value, String[] wanted) {
        for (int i = 0; i < wanted.length; i++)
            if (wanted[i] != null && (i >= value.length || value[i] == null
                    || value[i].toLowerCase().indexOf(wanted[i].toLowerCase()) < 0))
                return false;
        return true;
    }
}
