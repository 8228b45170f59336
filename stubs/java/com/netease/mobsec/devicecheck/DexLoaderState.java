// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
// The SDK's extra dex is not shipped here: loadDexBytes finds none, so nothing is loaded.
package com.netease.mobsec.devicecheck;

import android.content.Context;

public final class DexLoaderState {
    public static volatile boolean loaded;
    public static volatile boolean loading;

    private DexLoaderState() {}

    public static byte[] loadDexBytes() {
        return null;
    }

    public static boolean loadDexWithContext(Context context, byte[] dexBytes) {
        return false;
    }

    /** Hands the characters back as they are: the stand-in decodes nothing. */
    public static String decodeString(char[] chars, String key) {
        return new String(chars);
    }
}
