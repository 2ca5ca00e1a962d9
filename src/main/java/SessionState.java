/**
 * The server's session record (type 17): the current session id and its data, kept in the
 * record store "session".
 */
public class SessionState {
    static int current;

    static void store(int id, byte[] data) {
        current = id;
        try {
            AppServices.recordStore.saveEntry("session", String.valueOf(id), data, 0, data.length);
        } catch (Throwable e) {
        }
    }
}
