/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which the MIDP host lacks: an
 * in-memory store of contacts, events and to-dos with only the members the bridge commands call.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/** A list of one type: its committed items in order. */
class MemoryList implements ContactList, EventList, ToDoList {
    private final int type;
    private final Vector items = new Vector();
    private int nextUid = 1;

    MemoryList(int type) {
        this.type = type;
    }

    /** The field holding an item's UID. */
    int uidField() {
        return type == PIM.CONTACT_LIST ? Contact.UID : ToDo.UID;
    }

    /** Stores a new item under a fresh UID. */
    synchronized void commit(MemoryItem item) {
        if (!items.contains(item)) {
            item.addString(uidField(), PIMItem.ATTR_NONE, String.valueOf(nextUid++));
            items.addElement(item);
        }
    }

    public void close() {
    }

    public synchronized Enumeration items() {
        return ((Vector) items.clone()).elements();
    }

    public synchronized Enumeration items(PIMItem matching) {
        Vector found = new Vector();
        for (int i = 0; i < items.size(); i++)
            if (((MemoryItem) items.elementAt(i)).matches((MemoryItem) matching))
                found.addElement(items.elementAt(i));
        return found.elements();
    }

    public boolean isSupportedField(int field) {
        return true;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return arrayElement >= 0 && arrayElement < stringArraySize(stringArrayField);
    }

    public int stringArraySize(int stringArrayField) {
        return stringArrayField == Contact.ADDR ? 7 : 5;
    }

    public Contact createContact() {
        return new MemoryItem(this);
    }

    public Event createEvent() {
        return new MemoryItem(this);
    }

    public ToDo createToDo() {
        return new MemoryItem(this);
    }

    private synchronized void remove(PIMItem item) throws PIMException {
        if (!items.removeElement(item))
            throw new PIMException("not in the list");
    }

    public void removeContact(Contact contact) throws PIMException {
        remove(contact);
    }

    public void removeEvent(Event event) throws PIMException {
        remove(event);
    }

    public void removeToDo(ToDo item) throws PIMException {
        remove(item);
    }
}
