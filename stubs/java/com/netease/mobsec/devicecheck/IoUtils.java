// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IoUtils {
    private IoUtils() {}

    /** The result of the device-id (OAID) lookup; a device service that is not here gives none. */
    public static final class DeviceIdResult {
        public final String id;

        DeviceIdResult(String id) {
            this.id = id;
        }
    }

    public static DeviceIdResult fetchDeviceId(Context context, long timeoutMillis) {
        return new DeviceIdResult(null);
    }

    /** Hands the characters back as they are: the stand-in decodes nothing. */
    public static String decode(char[] chars, String key) {
        return new String(chars);
    }

    public static boolean isValidUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null;
    }

    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static boolean isSupported(Context context) {
        return context != null;
    }

    public static boolean isRestricted() {
        return false;
    }
}
