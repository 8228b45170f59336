/*
 * Requests the device location through the Google Play services fused provider and reports each
 * outcome to a LocationCallbackListener as either a Location or an error message. It offers two
 * paths: a repeating subscription and a one-shot fix. Both paths first check that Play services is
 * available and that the system location switch is on. They then choose a priority from two
 * inputs: whether the network provider is enabled and whether high accuracy was requested. The
 * repeating path stores its client and callback in fields so that removeUpdates can unregister
 * them, and requestUpdates calls removeUpdates before registering anew. The one-shot path keeps no
 * state.
 */
package app.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import androidx.core.location.LocationManagerCompat;

final class GmsLocationClient {
    private final Context context;
    /**
     * Assigned by requestUpdates and cleared by removeUpdates; together with currentCallback it
     * tells removeUpdates what to unregister.
     */
    private FusedLocationProviderClient fusedClient;
    private LocationCallback currentCallback;

    GmsLocationClient(Context appContext) {
        context = appContext;
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public void requestUpdates(boolean enableHighAccuracy, int timeoutMs, LocationCallbackListener listener) {
        LocationLog.trace("gms.update.start", listener, "enableHighAccuracy=" + enableHighAccuracy + ", timeoutMs=" + timeoutMs);
        // Any result other than SUCCESS, for example a missing or outdated services install, goes
        // to the final else branch without touching either field.
        final int playServicesAvailabilityResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        LocationLog.trace("gms.update.availability", listener, "resultCode=" + playServicesAvailabilityResult);
        if (playServicesAvailabilityResult == ConnectionResult.SUCCESS) {
            // Unregisters the previous callback first, so an earlier subscription does not keep
            // delivering alongside the new one.
            removeUpdates();

            fusedClient = LocationServices.getFusedLocationProviderClient(context);
            final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean locationServiceActive = isLocationEnabled();
            if (locationServiceActive) {
                boolean isNetworkActive = false;

                // If the LocationManager is null or the provider check throws, isNetworkActive
                // stays false, which selects low-power priority below.
                if (lm != null) {
                    try {
                        isNetworkActive = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                        LocationLog.trace("gms.networkProvider.check.error", listener, "message=" + ex.getMessage());
                    }
                }

                // Example: network on and high accuracy off gives balanced power; network off
                // gives low power; high accuracy overrides either case.
                int priority = isNetworkActive ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_LOW_POWER;
                if (enableHighAccuracy) {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                }
                LocationLog.trace("gms.update.priority", listener, "networkEnabled=" + isNetworkActive + ", priority=" + priority);

                // The base interval is 10000 ms, with timeoutMs, 5000 ms and the priority. The
                // trace below must be kept in step by hand.
                final LocationRequest locationRequest = new LocationRequest.Builder(10000L)
                        .setMaxUpdateDelayMillis(timeoutMs)
                        .setMinUpdateIntervalMillis(5000L)
                        .setPriority(priority)
                        .build();
                LocationLog.trace("gms.update.request", listener, "interval=10000, minUpdate=5000, maxDelay=" + timeoutMs);

                // Each batch reports only its latest fix. A null fix becomes onError while the
                // subscription stays registered, so the listener may get several errors from one
                // request.
                currentCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();
                        LocationLog.trace("gms.update.onLocationResult", listener, LocationLog.describeLocation(location));

                        if (location == null) {
                            listener.onError("location unavailable");
                        } else {
                            listener.onLocation(location);
                        }
                    }
                };

                // Only failure is observed here; a successful registration is silent, and results
                // arrive later through currentCallback.
                fusedClient.requestLocationUpdates(locationRequest, currentCallback, null)
                        .addOnFailureListener(e -> onUpdateFailure(listener, e));
            } else {
                LocationLog.trace("gms.update.guard", listener, "location service disabled");
                listener.onError("location disabled");
            }
        } else {
            LocationLog.trace("gms.update.guard", listener, "google play services not available");
            listener.onError("Google Play Services not available");
        }
    }

    public void getCurrentLocation(boolean enableHighAccuracy, LocationCallbackListener listener) {
        LocationLog.trace("gms.start", listener, "enableHighAccuracy=" + enableHighAccuracy);
        final int playServicesAvailabilityResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        LocationLog.trace("gms.availability", listener, "resultCode=" + playServicesAvailabilityResult);
        // Uses the same guards and priority rule as requestUpdates but stores nothing in fields,
        // so removeUpdates has no effect on a pending one-shot request.
        if (playServicesAvailabilityResult == ConnectionResult.SUCCESS) {
            final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            final boolean locationServiceActive = isLocationEnabled();
            if (locationServiceActive) {
                boolean isNetworkActive = false;

                if (lm != null) {
                    try {
                        isNetworkActive = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                        LocationLog.trace("gms.networkProvider.check.error", listener, "message=" + ex.getMessage());
                    }
                }

                int priority = isNetworkActive ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_LOW_POWER;
                if (enableHighAccuracy) {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                }
                LocationLog.trace("gms.priority", listener, "networkEnabled=" + isNetworkActive + ", priority=" + priority);
                // A fresh client is obtained per call. The returned Task ends in either success or
                // failure, and a successful Task may still carry a null Location.
                final FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
                fusedLocationProviderClient.getCurrentLocation(priority, null)
                        .addOnFailureListener(e -> onCurrentLocationFailure(listener, e))
                        .addOnSuccessListener(location -> onCurrentLocationSuccess(listener, location));
            } else {
                LocationLog.trace("gms.guard", listener, "location service disabled");
                listener.onError("location disabled");
            }
        } else {
            LocationLog.trace("gms.guard", listener, "google play services not available");
            listener.onError("Google Play Services not available");
        }
    }

    /**
     * Can be called repeatedly. Unregistering happens only when both fields are set, which also
     * clears currentCallback; fusedClient is reset to null in every case.
     */
    public void removeUpdates() {
        if (currentCallback != null && fusedClient != null) {
            fusedClient.removeLocationUpdates(currentCallback);
            currentCallback = null;
        }
        fusedClient = null;
    }

    /**
     * The registration failed, so the subscription state is cleared before the listener hears the
     * error; a null message is replaced with a fixed text.
     */
    private void onUpdateFailure(LocationCallbackListener listener, Exception error) {
        LocationLog.trace("gms.update.failure", listener, "message=" + (error.getMessage() != null ? error.getMessage() : "null"));
        removeUpdates();

        listener.onError(error.getMessage() != null ? error.getMessage() : "Google Play Services location failed");
    }

    private static void onCurrentLocationFailure(LocationCallbackListener listener, Exception error) {
        LocationLog.trace("gms.getCurrentLocation.failure", listener, "message=" + (error.getMessage() != null ? error.getMessage() : "null"));
        listener.onError(error.getMessage() != null ? error.getMessage() : "Google Play Services location failed");
    }

    /**
     * A null Location means the provider had no fix, and it is reported as an error rather than
     * passed on.
     */
    private static void onCurrentLocationSuccess(LocationCallbackListener listener, Location location) {
        LocationLog.trace("gms.getCurrentLocation.success", listener, LocationLog.describeLocation(location));
        if (location == null) {
            listener.onError("location unavailable");
        } else {
            listener.onLocation(location);
        }
    }
}
