/**
 * Values the server posts with header 'l'; the last one is kept.
 */
public class Notifier {
    static int last;

    static void post(int value) {
        last = value;
    }
}
