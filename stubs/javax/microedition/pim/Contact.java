/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which the MIDP host lacks: an
 * in-memory store of contacts, events and to-dos with only the members the bridge commands call.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int ADDR = 100;
    int EMAIL = 103;
    int NAME = 106;
    int NICKNAME = 107;
    int ORG = 109;
    int PHOTO_URL = 111;
    int TEL = 115;
    int TITLE = 116;
    int UID = 117;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int ADDR_POBOX = 0;
    int ADDR_EXTRA = 1;
    int ADDR_STREET = 2;
    int ADDR_LOCALITY = 3;
    int ADDR_REGION = 4;
    int ADDR_POSTALCODE = 5;
    int ADDR_COUNTRY = 6;
}
