// Stand-in for Huawei Mobile Services (com.huawei.hms:* is not served here).
package com.huawei.hms.location;

import android.content.Context;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

/** The HMS fused location client. Without HMS Core here, a request fails; removing one succeeds. */
public class FusedLocationProviderClient {
    FusedLocationProviderClient(Context context) {
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return new Task<>(new IllegalStateException("HMS Core location service is not available"));
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return new Task<>(null);
    }
}
