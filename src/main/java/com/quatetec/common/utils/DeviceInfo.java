/*
 * Reports device details by reading system properties through reflection on
 * android.os.SystemProperties and a vendor build class. getOsVersion chooses which property names
 * getRegion and getRegionMark read. Reflection failures and unset values fall back to defaults: 0
 * for the version, an empty string for the ROM version, and the locale country or "ID" for
 * regions. getDeviceType classifies the device from a package manager feature and the screen size
 * class.
 */
package com.quatetec.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

public abstract class DeviceInfo {

    /**
     * Reads the property, empty when unset, and maps "OC" to "ID".
     */
    private static String getRegionProperty(String prop) {
        // The empty default makes an unset property and a failed reflection call look the same to
        // callers.
        String value = getSystemProperty(prop, "");
        if ("OC".equalsIgnoreCase(value)) {
            return "ID";
        }
        return value;
    }

    public static int getOsVersion() {
        // The version stays 0 when the class or method is missing or the call throws, which sends
        // callers down their older-property branches.
        int version = 0;
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // From API 30 (R) onward, the newer class and method names are used.
            String methodName = sdkVersion >= Build.VERSION_CODES.R ? "getOplusOSVERSION" : "getColorOSVERSION";
            Class<?> buildClass = Class.forName(sdkVersion >= Build.VERSION_CODES.R ? "com.oplus.os.OplusBuild" : "com.color.os.ColorBuild");
            version = (Integer) buildClass.getDeclaredMethod(methodName).invoke(buildClass);
        } catch (Exception ignored) {
        }
        return version;
    }

    public static String getRegion(Context context) {
        String value;
        // Vendor version 22 or above reads the newer region key; for example, version 0 after a
        // failed lookup reads the older key.
        if (getOsVersion() >= 22) {
            value = getRegionProperty("persist.sys.oplus.region");
        } else {
            value = getRegionProperty("persist.sys.oppo.region");
        }
        // An unset or empty property falls back to the locale's country, then to "ID".
        if (TextUtils.isEmpty(value)) {
            value = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            if (TextUtils.isEmpty(value)) {
                value = "ID";
            }
        }
        return value;
    }

    public static String getRegionMark() {
        int osVersion = getOsVersion();
        String prop = "ro.oppo.regionmark";
        // Key order: vendor version 24 or above, then API 30 or above, then the oldest key. If the
        // chosen key is empty, the after-sale key is tried, and "ID" is the last resort.
        if (osVersion >= 24) {
            prop = "ro.oplus.pipeline.region";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            prop = "ro.vendor.oplus.regionmark";
        }
        String regionMark = getRegionProperty(prop);
        if (!TextUtils.isEmpty(regionMark)) {
            return regionMark;
        }
        regionMark = getRegionProperty("ro.oppo.aftersale.region");
        return TextUtils.isEmpty(regionMark) ? "ID" : regionMark;
    }

    public static String getRomVersion() {
        // The newer ROM property wins; if neither property is set, the result is empty.
        String oplusRom = getSystemProperty("ro.build.version.oplusrom", "");
        if (!TextUtils.isEmpty(oplusRom)) {
            return oplusRom;
        }
        return getSystemProperty("ro.build.version.opporom", "");
    }

    private static String getSystemProperty(String key, String defValue) {
        try {
            // A hidden platform class is called by reflection, and any exception returns defValue.
            return (String) Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class, String.class).invoke(null, key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static String getDeviceType(Context context) {
        // Foldable is checked first, so a foldable with a large screen reports "foldPhone".
        if (isFoldable(context)) {
            return "foldPhone";
        }
        if (isPad(context)) {
            return "pad";
        }
        return "mobile";
    }

    private static boolean isFoldable(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.type.foldable");
    }

    private static boolean isPad(Context context) {
        // The mask keeps only the size bits, so large and xlarge screens both count as a pad.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
