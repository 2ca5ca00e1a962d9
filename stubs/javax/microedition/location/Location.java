/*
 * Stand-in for the location device (JSR-179, javax.microedition.location), which the MIDP host
 * lacks: the position is the one of the setting "location" ("latitude,longitude"), with only the
 * members GeoLocator calls.
 */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final long timestamp;

    Location(QualifiedCoordinates coordinates, long timestamp) {
        this.coordinates = coordinates;
        this.timestamp = timestamp;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
