/*
 * Fetches PackageInfo through whichever PackageManager overload the running Android release
 * supports, so callers pass one long flags value everywhere.
 */
package app.compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class PackageInfoCompat {
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        // Flags 0 request only the basic package information.
        return getPackageInfoCompat(packageManager, packageName, 0L);
    }

    public static PackageInfo getPackageInfoCompat(PackageManager packageManager, String packageName, long flags) throws PackageManager.NameNotFoundException {
        // On API 33 (TIRAMISU) and above the long flags are wrapped in PackageInfoFlags; older
        // releases take the int overload, so only the low 32 bits of flags reach it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags)) : getPackageInfoLegacy(packageManager, packageName, flags);
    }

    /**
     * The int overload is deprecated on newer releases, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static PackageInfo getPackageInfoLegacy(PackageManager packageManager, String packageName, long flags) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, (int) flags);
    }
}
