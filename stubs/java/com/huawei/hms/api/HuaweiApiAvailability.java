// Stand-in for Huawei Mobile Services (com.huawei.hms:* is not served here).
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

/** Tells whether HMS Core (package com.huawei.hwid) is installed on the device. */
public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
