// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.os.Build;

public final class SerialReader {
    private SerialReader() {}

    /** The hardware serial, which apps may not read: Build's placeholder value. */
    @SuppressWarnings("deprecation")
    public static String read(Context context) {
        return Build.SERIAL;
    }
}
