/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which the MIDP host lacks: an
 * in-memory store of contacts, events and to-dos with only the members the bridge commands call.
 */
package javax.microedition.pim;

public interface Event extends PIMItem {
    int ALARM = 100;
    int END = 102;
    int LOCATION = 103;
    int NOTE = 104;
    int START = 106;
    int SUMMARY = 107;
    int UID = 108;
}
