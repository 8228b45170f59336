/*
 * Reads region and ROM details from vendor system properties through reflection on
 * android.os.SystemProperties, and classifies the device form factor. getOsVersion reads a vendor
 * OS version by reflection and returns 0 when it can't, and getRegion and getRegionMark use it to
 * choose which property key to read. Every region value passes through getRegionProperty, which
 * maps "OC" to "ID", and both region methods finally fall back to "ID".
 */
package app.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public abstract class RegionUtils {
    public static String getRegion(Context context) {
        String region;
        // Version 22 or higher selects the newer key; 0, returned when the version can't be read,
        // selects the older one.
        if (getOsVersion() >= 22) {
            region = getRegionProperty("persist.sys.oplus.region");
        } else {
            region = getRegionProperty("persist.sys.oppo.region");
        }
        // An unset or empty property falls back to the locale's country, then to "ID".
        if (TextUtils.isEmpty(region)) {
            // getCountry can itself be empty, for example for a language-only locale, hence the
            // second check.
            region = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            if (TextUtils.isEmpty(region)) {
                region = "ID";
            }
        }
        return region;
    }

    /**
     * Any failure, such as a missing vendor class or method, leaves 0, which every caller's
     * version check treats as the oldest case.
     */
    public static int getOsVersion() {
        int osVersion = 0;
        try {
            String methodName;
            String className;
            // From Android 11 (R) on, the version comes from a different vendor class and method
            // name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                methodName = "getOplusOSVERSION";
                className = "com.oplus.os.OplusBuild";
            } else {
                methodName = "getColorOSVERSION";
                className = "com.color.os.ColorBuild";
            }
            Class<?> buildClass = Class.forName(className);
            Method versionMethod = buildClass.getDeclaredMethod(methodName);
            // A null or non-Integer result throws while unboxing or casting, and the catch turns
            // that into 0.
            osVersion = (Integer) versionMethod.invoke(buildClass);
        } catch (Exception ignore) {
        }
        return osVersion;
    }

    /**
     * The newer property is tried first, then the older one; if both are absent the result is the
     * empty default.
     */
    public static String getRomVersion() {
        String romVersion;
        romVersion = getSystemProperty("ro.build.version.oplusrom", "");
        if (TextUtils.isEmpty(romVersion)) {
            romVersion = getSystemProperty("ro.build.version.opporom", "");
        }
        return romVersion;
    }

    private static String getRegionProperty(String key) {
        String region = getSystemProperty(key, "");
        // "OC" in any letter case is reported as "ID"; every other value, including empty, passes
        // through unchanged.
        if ("OC".equalsIgnoreCase(region)) {
            region = "ID";
        }
        return region;
    }

    public static String getRegionMark() {
        String regionMark;
        String regionMarkKey;
        // Keys are tried in order: vendor OS version 24 or higher, then Android R or higher, then
        // the oldest key. An empty result then falls back to the after-sale property and finally
        // to "ID".
        if (getOsVersion() >= 24) {
            regionMarkKey = "ro.oplus.pipeline.region";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            regionMarkKey = "ro.vendor.oplus.regionmark";
        } else {
            regionMarkKey = "ro.oppo.regionmark";
        }
        regionMark = getRegionProperty(regionMarkKey);
        if (TextUtils.isEmpty(regionMark)) {
            regionMark = getRegionProperty("ro.oppo.aftersale.region");
        }
        return TextUtils.isEmpty(regionMark) ? "ID" : regionMark;
    }

    /**
     * Reflection reaches SystemProperties.get(String, String), which ordinary app code cannot call
     * directly; any reflective failure returns default_value instead.
     */
    private static String getSystemProperty(String propName, String default_value) {
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getDeclaredMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, propName, default_value);
            return value;
        } catch (Exception e) {
            return default_value;
        }
    }

    /**
     * Checks run in order, so a foldable device with a large screen is still reported as
     * "foldPhone".
     */
    public static String getDeviceType(Context context) {
        String deviceType;
        if (hasFoldableFeature(context)) {
            deviceType = "foldPhone";
        } else if (isLargeScreen(context)) {
            deviceType = "pad";
        } else {
            deviceType = "mobile";
        }
        return deviceType;
    }

    private static boolean hasFoldableFeature(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.type.foldable");
    }

    private static boolean isLargeScreen(Context context) {
        // The size bits form an ordered value, so both LARGE and XLARGE screens count as large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
