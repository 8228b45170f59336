/*
 * Reads the serial through SerialReader into DeviceInfoCache on a background thread. It counts the
 * shared latch down once whether the read succeeds, throws an Exception, or throws another
 * Throwable; in the last case the Throwable is rethrown after the count-down.
 */
package com.netease.mobsec.devicecheck;

import android.content.Context;

public class PropertyFetchTask implements Runnable {
    public final Context context;

    public PropertyFetchTask(Context context) {
        this.context = context;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            // If read throws, the field is not assigned and keeps any earlier value.
            DeviceInfoCache.serial = SerialReader.read(this.context);
            if (DeviceInfoCache.readyLatch == null) {
                return;
            }
        } catch (Exception unused) {
            if (DeviceInfoCache.readyLatch == null) {
                return;
            }
        } catch (Throwable th) {
            if (DeviceInfoCache.readyLatch != null) {
                DeviceInfoCache.readyLatch.countDown();
            }
            throw th;
        }
        DeviceInfoCache.readyLatch.countDown();
    }
}
