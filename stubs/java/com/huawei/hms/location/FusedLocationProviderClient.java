// Stand-in for Huawei Mobile Services (com.huawei.hms:* is not served here).
package com.huawei.hms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The HMS fused location client. Without HMS Core installed, a request fails. With it, the
 * callback gets the device's last known locations (LocationManager's enabled providers) once, on
 * the given looper, unless it has been removed by then.
 */
public class FusedLocationProviderClient {
    private final Context context;
    private final Set<LocationCallback> callbacks = new HashSet<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The request is ignored: priority, intervals and update count change nothing here, unlike
     * HMS, which schedules updates by them.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return new Task<>(new IllegalStateException("HMS Core location service is not available"));
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<Location> locations = new ArrayList<>();
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                locations.add(location);
            }
        }
        // oldest first, so the result's last location is the newest
        locations.sort(Comparator.comparingLong(Location::getElapsedRealtimeNanos));
        callbacks.add(callback);
        // onLocationAvailability is never called here, whereas HMS reports availability changes
        // through it.
        new Handler(looper).post(() -> {
            if (callbacks.contains(callback)) {
                callback.onLocationResult(new LocationResult(locations));
            }
        });
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
        return new Task<>(null);
    }
}
