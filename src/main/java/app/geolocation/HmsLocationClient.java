/*
 * Requests the location through the Huawei Mobile Services fused provider, either as repeating
 * updates or as a single fix, and reports results to a LocationCallbackListener. One fused client
 * is created in the constructor and kept for the object's lifetime. Only the repeating callback is
 * held in a field, which stop clears and which requestUpdates clears before registering again.
 * Both paths check the system location switch, pick a priority from the network provider and the
 * high-accuracy flag, and receive callbacks on the main looper. The one-shot path registers its
 * own callback, which unregisters itself after its first result or when registration fails.
 */
package app.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationAvailability;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;

import androidx.core.location.LocationManagerCompat;

final class HmsLocationClient {
    private final FusedLocationProviderClient client;
    private final Context context;
    private LocationCallback callback;

    HmsLocationClient(Context appContext) {
        context = appContext;
        client = LocationServices.getFusedLocationProviderClient(appContext);
    }

    /**
     * Exceptions from unregistering are swallowed, and the field is cleared either way, so a
     * failed removal never blocks the next registration.
     */
    private void removeUpdates() {
        if (callback != null) {
            try {
                client.removeLocationUpdates(callback);
            } catch (Exception ignored) {
            }
            callback = null;
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public void stop() {
        removeUpdates();
    }

    public void requestUpdates(boolean enableHighAccuracy, int timeoutMs, LocationCallbackListener listener) {
        LocationLog.trace("hms.update.start", listener, "enableHighAccuracy=" + enableHighAccuracy + ", timeoutMs=" + timeoutMs);
        // Clears any previous repeating callback before the switch check, so even a request that
        // ends in "location disabled" leaves no earlier subscription running.
        stop();

        boolean locationServiceActive = isLocationEnabled();
        if (!locationServiceActive) {
            LocationLog.trace("hms.update.guard", listener, "location service disabled");
            listener.onError("location disabled");
            return;
        }
        final LocationManager lm = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        boolean isNetworkActive = false;
        // If the LocationManager is null or the provider check throws, the network counts as off,
        // which gives low-power priority unless high accuracy is requested.
        if (lm != null) {
            try {
                isNetworkActive = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {
            }
        }
        int priority = isNetworkActive ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_LOW_POWER;
        if (enableHighAccuracy) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        LocationLog.trace("hms.update.priority", listener, "networkEnabled=" + isNetworkActive + ", priority=" + priority);
        // Uses a 10000 ms interval, a 5000 ms fastest interval and timeoutMs as the maximum wait;
        // the next trace repeats these literals and has to match them.
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(priority);
        locationRequest.setMaxWaitTime(timeoutMs);
        LocationLog.trace("hms.update.request", listener, "interval=10000, fastest=5000, maxWait=" + timeoutMs);

        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // A null result object is tolerated and treated like a missing fix, which is
                // reported as an error while updates continue.
                Location location = result != null ? result.getLastLocation() : null;
                LocationLog.trace("hms.update.onLocationResult", listener, LocationLog.describeLocation(location));
                if (location == null) {
                    listener.onError("location unavailable");
                } else {
                    listener.onLocation(location);
                }
            }
        };

        // The main looper makes the listener run on the main thread, whichever thread called
        // requestUpdates.
        client.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())
                .addOnFailureListener(e -> onRequestFailure(listener, e));
    }

    public void getCurrentLocation(boolean enableHighAccuracy, LocationCallbackListener listener) {
        LocationLog.trace("hms.start", listener, "enableHighAccuracy=" + enableHighAccuracy);
        boolean locationServiceActive = isLocationEnabled();
        if (!locationServiceActive) {
            LocationLog.trace("hms.guard", listener, "location service disabled");
            listener.onError("location disabled");
            return;
        }
        final LocationManager lm = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        boolean isNetworkActive = false;
        if (lm != null) {
            try {
                isNetworkActive = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {
            }
        }
        int priority = isNetworkActive ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_LOW_POWER;
        if (enableHighAccuracy) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        LocationLog.trace("hms.priority", listener, "networkEnabled=" + isNetworkActive + ", priority=" + priority);
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(priority);
        locationRequest.setNumUpdates(1);
        // With this 5000 ms interval, the fastest interval below works out as max(833, 1000) =
        // 1000 ms, because 5000 / 6 truncates to 833.
        locationRequest.setInterval(5000L);
        // a sixth of the interval, but never below one second
        locationRequest.setFastestInterval(Math.max(5000L / 6, 1000L));

        // This callback is local rather than stored in the field, so stop does not cancel a
        // pending one-shot request.
        final LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                String details = availability == null ? "availability=null" : "isLocationAvailable=" + availability.isLocationAvailable();
                LocationLog.trace("hms.onLocationAvailability", listener, details);
            }

            @Override
            public void onLocationResult(LocationResult result) {
                Location location = result != null ? result.getLastLocation() : null;
                LocationLog.trace("hms.onLocationResult", listener, LocationLog.describeLocation(location));
                // Unregisters before notifying, so the listener sees at most this one result from
                // the request.
                client.removeLocationUpdates(this);
                if (location == null) {
                    listener.onError("location unavailable");
                } else {
                    listener.onLocation(location);
                }
            }
        };

        client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            .addOnFailureListener(e -> onRequestFailureWithRemoval(listener, locationCallback, e));
    }

    /**
     * Reports a failed repeating registration. The callback field is left set and is cleared by
     * the next stop or requestUpdates.
     */
    private static void onRequestFailure(LocationCallbackListener listener, Exception error) {
        LocationLog.trace("hms.requestLocationUpdates.failure", listener, "message=" + (error.getMessage() != null ? error.getMessage() : "null"));
        listener.onError(error.getMessage() != null ? error.getMessage() : "HMS location failed");
    }

    /**
     * Also unregisters the one-shot callback, since it would otherwise stay registered with
     * nothing to remove it.
     */
    private void onRequestFailureWithRemoval(LocationCallbackListener listener, LocationCallback locationCallback, Exception error) {
        LocationLog.trace("hms.requestLocationUpdates.failure", listener, "message=" + (error.getMessage() != null ? error.getMessage() : "null"));
        client.removeLocationUpdates(locationCallback);
        listener.onError(error.getMessage() != null ? error.getMessage() : "HMS location failed");
    }
}
