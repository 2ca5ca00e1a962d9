/**
 * Coordinates as JSON numbers.
 */
class CoordinateFormatter {
    private static CoordinateFormatter instance;

    /**
     * Creates the shared instance on the first call and returns that same one on every later call.
     */
    static CoordinateFormatter getInstance() {
        if (instance == null) {
            instance = new CoordinateFormatter();
        }
        return instance;
    }

    /**
     * This is Java's own double text, so 1.5 gives "1.5" and 2 gives "2.0".
     */
    String format(double value) {
        return String.valueOf(value);
    }
}
