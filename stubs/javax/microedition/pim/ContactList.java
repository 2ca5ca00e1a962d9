/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which the MIDP host lacks: an
 * in-memory store of contacts, events and to-dos with only the members the bridge commands call.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
    void removeContact(Contact contact) throws PIMException;
}
