/*
 * Stand-in for the location device (JSR-179, javax.microedition.location), which the MIDP host
 * lacks: the position is the one of the setting "location" ("latitude,longitude"), with only the
 * members GeoLocator calls.
 */
package javax.microedition.location;

public class QualifiedCoordinates {
    private final double latitude;
    private final double longitude;

    QualifiedCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
