/**
 * The host side of the VirtualMachine, called on the VM's own thread, and the transfer listener
 * members.
 */
public interface Callback {

    void onStart();

    void onSize(int i);

    void onProgress(int percent);

    void onDone();

    void onError();

    void onClose();

    void onCancel();

    void onRange(int i, int j);

    void onResult(Object obj);

    void onReset();

    void onActive(boolean flag);

    /** No free page or object slot: the host may collect. */
    void requestCollect();

    /** An allocation failed: the host drops its caches; the VM retries once. */
    void releaseMemory(boolean urgent);

    /** A host native: arguments are on the VM's stacks. */
    void invokeNative(int id);

    /** The uncaught error cell is on top of the ref stack. */
    void onUncaughtException();

    /** First thing in a collection: the host marks the refs it holds. */
    void beforeCollect();

    /** Every survivor has its new address: the host translates the refs it holds. */
    void afterCollect();

    /** A host-wrapper cell moves. */
    void onMoved(int oldRef, int newRef);

    /** A host-wrapper cell died; o is the host object it held. */
    void onReleased(Object o);

    /** Code and literal strings are read. */
    void onCodeLoaded();

    /** The image is loaded: entries may run. */
    void onLoaded();
}
