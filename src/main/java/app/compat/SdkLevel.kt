/*
 * Reports platform capability. SDK extension versions are read once, when the object is first
 * touched, and preview-build codenames are compared against release names. Callers use the
 * JvmField values and JvmStatic checks directly.
 */
package app.compat

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object SdkLevel {
    /**
     * SdkExtensions.getExtensionVersion exists only from API R onward. All four fields are
     * therefore guarded on R, even the S and T ones, and default to 0 on older releases.
     */
    @JvmField
    val extensionVersionR = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersionHelper.getExtensionVersion(Build.VERSION_CODES.R) else 0
    @JvmField
    val extensionVersionS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersionHelper.getExtensionVersion(Build.VERSION_CODES.S) else 0
    @JvmField
    val extensionVersionT = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersionHelper.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) else 0
    @JvmField
    val extensionVersionAdServices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersionHelper.getExtensionVersion(SdkExtensions.AD_SERVICES) else 0

    // Release builds report "REL"; preview builds report the upcoming codename.
    @JvmStatic
    fun isCodenameAtLeast(codename: String, buildCodename: String): Boolean =
        "REL" != buildCodename && buildCodename.uppercase(Locale.ROOT) >= codename.uppercase(Locale.ROOT)

    @JvmStatic
    fun isAtLeastVanillaIceCream(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return true
        }
        // On an UPSIDE_DOWN_CAKE preview build whose CODENAME is "VanillaIceCream", the
        // case-insensitive compare is equal, so this returns true. On a release build the CODENAME
        // is "REL" and this returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isCodenameAtLeast("VanillaIceCream", Build.VERSION.CODENAME)
    }

    private object ExtensionVersionHelper {
        fun getExtensionVersion(extensionType: Int): Int {
            return SdkExtensions.getExtensionVersion(extensionType)
        }
    }
}
