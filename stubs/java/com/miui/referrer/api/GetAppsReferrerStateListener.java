// Stand-in for the Xiaomi GetApps install referrer library (com.miui.referrer is not served here).
package com.miui.referrer.api;

/**
 * The connection listener of the GetApps referrer client. The AppsFlyer SDK implements it, and the JVM
 * loads it when it verifies that code; the SDK finds no GetAppsReferrerClient and skips that referrer.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
