/*
 * Reads and writes one boolean switch, defaulting to false, in a private SharedPreferences file
 * that both methods open lazily and share.
 */
package app.compat;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class WebViewPoolSettings {

    /**
     * Set on first use from whichever context is passed then; later calls reuse it and ignore
     * their context.
     */
    private static SharedPreferences prefs;

    public static Boolean isWebViewPoolEnabled(Context context) {
        if (null == prefs) {
            prefs = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
        }
        return prefs.getBoolean("switch_of_webview_pool", false);
    }

    public static void setWebViewPoolEnabled(Context context, boolean flag) {
        if (null == prefs) {
            prefs = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
        }
        // apply writes to disk in the background, but a read through the same prefs sees the new
        // value at once.
        prefs.edit().putBoolean("switch_of_webview_pool", flag).apply();
    }
}
