/**
 * The server's records of type 3, kept by id in the record store "records".
 */
public class ServerRecords {

    static void apply(int id, byte[] data) {
        try {
            AppServices.recordStore.saveEntry("records", String.valueOf(id), data, 0, data.length);
        } catch (Throwable e) {
        }
    }
}
