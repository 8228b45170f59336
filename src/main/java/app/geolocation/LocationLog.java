/*
 * Formats debug lines under the "Geolocation" tag, each marked with its phase and an
 * identity-based listener id so one request can be followed across clients.
 */
package app.geolocation;

import android.location.Location;

import com.quatetec.common.log.AppLog;

abstract class LocationLog {

    /**
     * Identity hash rather than hashCode gives a per-object id; a null listener, as passed by
     * getLastLocation, gives "cb@null".
     */
    private static String callbackId(LocationCallbackListener listener) {
        return listener == null ? "cb@null" : "cb@" + Integer.toHexString(System.identityHashCode(listener));
    }

    static String describeLocation(Location location) {
        return location == null
            ? "location=null"
            : "location={lat=" + location.getLatitude() + ",lng=" + location.getLongitude() + ",provider=" + location.getProvider() + "}";
    }

    static void trace(String phase, LocationCallbackListener listener, String details) {
        AppLog.debug("Geolocation", "[sendLocation:trace][" + phase + "][" + callbackId(listener) + "] " + details);
    }
}
