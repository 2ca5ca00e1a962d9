/**
 * The server profile a connection belongs to; its id keys CallbackTarget.sessions, whose entry
 * [1] holds the session value the server sets with header 'K'.
 */
public class Layout {
    private final int id;

    public Layout(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
