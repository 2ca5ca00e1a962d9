import java.io.IOException;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * The device's position through the location API; the last fix is kept, and a failure leaves its
 * text for getError.
 */
class GeoLocator {
    private static double latitude;
    private static double longitude;
    private static long timestamp;
    private static String error = "";

    /** Gets a fix, or keeps the last one when it is at most maximumAgeMs old. */
    static void requestPosition(int timeoutSeconds, int maximumAgeMs) throws IOException {
        if (timestamp != 0 && System.currentTimeMillis() - timestamp <= maximumAgeMs) {
            error = "";
            return;
        }
        try {
            Location location = LocationProvider.getInstance(new Criteria()).getLocation(timeoutSeconds);
            QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
            latitude = coordinates.getLatitude();
            longitude = coordinates.getLongitude();
            timestamp = location.getTimestamp();
            error = "";
        } catch (Throwable t) {
            error = t.getMessage() == null ? t.toString() : t.getMessage();
        }
    }

    /** "" after a fix. */
    static String getError() {
        return error;
    }

    static double getLatitude() {
        return latitude;
    }

    static double getLongitude() {
        return longitude;
    }

    static long getTimestamp() {
        return timestamp;
    }
}
