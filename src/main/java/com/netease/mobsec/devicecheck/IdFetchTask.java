/*
 * Fetches the device id on a background thread with a 2000 ms limit and stores it in
 * DeviceInfoCache, using null if any exception occurs. It then counts the shared latch down once
 * so that waiting token requests can proceed.
 */
package com.netease.mobsec.devicecheck;

import android.content.Context;

public class IdFetchTask implements Runnable {
    public final Context context;

    public IdFetchTask(Context context) {
        this.context = context;
    }

    @Override // java.lang.Runnable
    public void run() {
        String deviceId = null;
        try {
            deviceId = IoUtils.fetchDeviceId(this.context, 2000L).id;
        } catch (Exception e) {
            // deviceId remains null
        }
        // The field is written even on failure, so an earlier value is replaced by null, which
        // getDeviceId reports as an empty string.
        DeviceInfoCache.deviceId = deviceId;
        if (DeviceInfoCache.readyLatch != null) {
            DeviceInfoCache.readyLatch.countDown();
        }
    }
}
