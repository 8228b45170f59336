// Stand-in for the Adjust web bridge SDK (com.adjust.sdk:adjust-android-webbridge is not served here).
package com.adjust.sdk.webbridge;

/** The bridge between a WebView and the Adjust SDK; the app only unregisters it. */
public final class AdjustBridge {
    private AdjustBridge() {
    }

    /** Nothing here registers a bridge, so there is nothing to undo. */
    public static void unregister() {
    }
}
