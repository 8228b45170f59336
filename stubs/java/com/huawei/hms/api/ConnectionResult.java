// Stand-in for Huawei Mobile Services (com.huawei.hms:* is not served here).
package com.huawei.hms.api;

/** Result codes of the HMS availability check. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
