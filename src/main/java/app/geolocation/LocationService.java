/*
 * Single entry point for location. It sends requestUpdates and getCurrentLocation to the Huawei or
 * Google client according to the cached HMS check. It answers last-known and location-switch
 * queries directly from LocationManager. Both clients are built once from the application context
 * and live as long as this object, and stop tears down repeating updates on both regardless of
 * which one was used.
 */
package app.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.core.location.LocationManagerCompat;

public class LocationService {
    private final Context appContext;
    private final GmsLocationClient gmsClient;
    private final HmsLocationClient hmsClient;

    public LocationService(Context context) {
        // The application context keeps the clients and the process-wide HMS check from holding a
        // shorter-lived context.
        appContext = context.getApplicationContext();
        gmsClient = new GmsLocationClient(appContext);
        hmsClient = new HmsLocationClient(appContext);
    }

    public void stop() {
        gmsClient.removeUpdates();
        hmsClient.stop();
    }

    /**
     * Returns the most recent cached location that is not older than maxAgeMs.
     * Does NOT trigger a GPS fix — uses LocationManager passive query only.
     */
    public Location getLastLocation(int maxAgeMs) {
        LocationLog.trace("getLastLocation.entry", null, "maximumAge=" + maxAgeMs);
        final LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // elapsedRealtimeNanos() is monotonic and immune to wall-clock changes,
        // so staleness is computed from the device boot clock, in nanoseconds.
        final long maxAgeNanos = (long) maxAgeMs * 1_000_000L;
        Location best = null;
        // Keeps the newest fix that is within the age limit. Example: with maxAgeMs 60000, a GPS
        // fix 30 s old and a network fix 5 s old both qualify, and the network fix wins.
        for (String provider : lm.getAllProviders()) {
            Location loc = lm.getLastKnownLocation(provider);
            if (loc == null) {
                LocationLog.trace("getLastLocation.candidate", null, "provider=" + provider + ", location=null");
                continue;
            }
            final long ageNanos = SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos();
            final boolean withinAge = ageNanos <= maxAgeNanos;
            // Strictly greater, so when two fixes share a timestamp the first provider listed
            // keeps its place.
            final boolean newer = best == null || loc.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos();
            final boolean kept = withinAge && newer;
            LocationLog.trace("getLastLocation.candidate", null, "provider=" + provider + ", ageMs=" + (ageNanos / 1_000_000L) + ", withinAge=" + withinAge + ", newer=" + newer + ", kept=" + kept);
            if (kept) best = loc;
        }
        LocationLog.trace("getLastLocation.exit", null, "chosen=" + LocationLog.describeLocation(best));
        // Null when no provider has a fix within the age limit.
        return best;
    }

    public Boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public void requestUpdates(boolean enableHighAccuracy, int timeoutMs, LocationCallbackListener listener) {
        // HMS availability takes precedence, so a device that also has Google Play services still
        // goes to the Huawei client.
        final boolean isHarmonyOs = HmsAvailability.isHarmonyOs(appContext);
        LocationLog.trace("update.entry", listener, "enableHighAccuracy=" + enableHighAccuracy + ", timeoutMs=" + timeoutMs + ", isHarmonyOs=" + isHarmonyOs);
        if (isHarmonyOs) {
            LocationLog.trace("update.dispatch", listener, "provider=HMS");
            hmsClient.requestUpdates(enableHighAccuracy, timeoutMs, listener);
        } else {
            LocationLog.trace("update.dispatch", listener, "provider=GMS");
            gmsClient.requestUpdates(enableHighAccuracy, timeoutMs, listener);
        }
    }

    public void getCurrentLocation(boolean enableHighAccuracy, LocationCallbackListener listener) {
        final boolean isHarmonyOs = HmsAvailability.isHarmonyOs(appContext);
        LocationLog.trace("entry", listener, "enableHighAccuracy=" + enableHighAccuracy + ", isHarmonyOs=" + isHarmonyOs);
        if (isHarmonyOs) {
            LocationLog.trace("dispatch", listener, "provider=HMS");
            hmsClient.getCurrentLocation(enableHighAccuracy, listener);
        } else {
            LocationLog.trace("dispatch", listener, "provider=GMS");
            gmsClient.getCurrentLocation(enableHighAccuracy, listener);
        }
    }
}
