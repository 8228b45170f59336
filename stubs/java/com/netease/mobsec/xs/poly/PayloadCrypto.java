// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
// The SDK's payload cipher is not known here: the stand-in passes the request fields through as
// JSON bytes and the answer through unchanged, and ciphers nothing.
package com.netease.mobsec.xs.poly;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayloadCrypto {
    private PayloadCrypto() {}

    public static boolean initPayload(Context context) {
        return context != null;
    }

    public static byte[] buildPayload(Context context, String deviceId, String serial, String appId, String appSecret,
                                      boolean wifi, boolean location, boolean callState) {
        try {
            return new JSONObject().put("deviceId", deviceId).put("serial", serial).put("appId", appId)
                    .put("wifi", wifi).put("location", location).put("callState", callState)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String decryptPayload(Context context, String data) {
        return data;
    }
}
