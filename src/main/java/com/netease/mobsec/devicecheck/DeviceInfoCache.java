/*
 * Holds the device id and serial that two background tasks fill in, and lets token requests wait
 * for them. IdFetchTask and PropertyFetchTask each count readyLatch down once. awaitReady waits up
 * to three seconds for both, but only on Android 9 or later with awaitEnabled set. The getters
 * return an empty string instead of any value that fails their format checks.
 */
package com.netease.mobsec.devicecheck;

import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceInfoCache {
    /**
     * The initial count of 2 matches the two fetch tasks' countDown calls; once both have run,
     * await returns at once.
     */
    public static final CountDownLatch readyLatch = new CountDownLatch(2);
    public static volatile String deviceId = null;
    public static volatile String serial = null;
    public static final boolean isAndroid9OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static volatile boolean awaitEnabled = false;

    public static String getDeviceId() {
        String deviceIdTemp = deviceId;
        // The volatile field is read once into a local so the checks and the return see the same
        // value. A valid id has exactly 36 characters and matches a decoded pattern.
        if (TextUtils.isEmpty(deviceIdTemp) || deviceIdTemp.length() != 36 || !deviceIdTemp.matches(IoUtils.decode(new char[]{}, ""))) {
            return "";
        }
        return deviceIdTemp;
    }

    public static String getSerial() {
        String serialTemp = serial;
        if (TextUtils.isEmpty(serialTemp) || serialTemp.length() < 16 || serialTemp.startsWith(IoUtils.decode(new char[]{}, ""))) {
            return "";
        }
        return serialTemp;
    }

    public static void awaitReady() {
        if (!isAndroid9OrLater || !awaitEnabled) {
            return;
        }
        try {
            if (readyLatch != null) {
                // The timeout result is ignored, so after three seconds callers go on with
                // whatever values are present, which the getters may turn into empty strings.
                readyLatch.await(3L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // Ignore
        }
    }
}
