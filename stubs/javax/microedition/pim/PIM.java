/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which the MIDP host lacks: an
 * in-memory store of contacts, events and to-dos with only the members the bridge commands call.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;
    private final MemoryList[] lists = new MemoryList[4];

    public static synchronized PIM getInstance() {
        if (instance == null)
            instance = new PIM() {
            };
        return instance;
    }

    /** The one list of each type; its items stay while the program runs. */
    public synchronized PIMList openPIMList(int type, int mode) throws PIMException {
        if (type < CONTACT_LIST || type > TODO_LIST)
            throw new PIMException("no list of type " + type);
        if (lists[type] == null)
            lists[type] = new MemoryList(type);
        return lists[type];
    }
}
