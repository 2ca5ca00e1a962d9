/*
 * Stand-in for the location device (JSR-179, javax.microedition.location), which the MIDP host
 * lacks: the position is the one of the setting "location" ("latitude,longitude"), with only the
 * members GeoLocator calls.
 */
package javax.microedition.location;

public class LocationProvider {

    public static LocationProvider getInstance(Criteria criteria) {
        return new LocationProvider();
    }

    /** The position of the setting "location", read now; without one, a LocationException. */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        String position = System.getProperty("location");
        int comma = position == null ? -1 : position.indexOf(',');
        if (comma < 0)
            throw new LocationException("No position");
        try {
            return new Location(new QualifiedCoordinates(Double.parseDouble(position.substring(0, comma).trim()),
                    Double.parseDouble(position.substring(comma + 1).trim())), System.currentTimeMillis());
        } catch (NumberFormatException e) {
            throw new LocationException("Bad position: " + position);
        }
    }
}
