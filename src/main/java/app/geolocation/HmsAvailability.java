/*
 * Answers once per process whether Huawei Mobile Services reports SUCCESS and keeps that answer in
 * a volatile field, so later calls skip the query.
 */
package app.geolocation;

import android.content.Context;

import com.huawei.hms.api.HuaweiApiAvailability;

/**
 * Detects whether Huawei Mobile Services are available.
 * The result is cached after the first call.
 */
public abstract class HmsAvailability {
    private static volatile Boolean cachedResult;

    public static boolean isHarmonyOs(Context context) {
        Boolean result = cachedResult;
        if (result != null) {
            return result;
        }
        // The second check inside the lock stops two racing first calls from both querying. A
        // false result is cached as well, so later contexts are never consulted.
        synchronized (HmsAvailability.class) {
            if (cachedResult != null) {
                return cachedResult;
            }
            result = HuaweiApiAvailability.getInstance()
                    .isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS;
            cachedResult = result;
            return result;
        }
    }
}
