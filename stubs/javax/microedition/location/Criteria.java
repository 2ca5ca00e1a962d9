/*
 * Stand-in for the location device (JSR-179, javax.microedition.location), which the MIDP host
 * lacks: the position is the one of the setting "location" ("latitude,longitude"), with only the
 * members GeoLocator calls.
 */
package javax.microedition.location;

/** The requirements on a provider; any position meets them. */
public class Criteria {
}
