/*
 * Guesses whether the device comes from one vendor, first from its brand and manufacturer strings.
 * Devices whose codename matches the listed prefixes are accepted only if hasSamsungSystemProperty
 * also passes.
 */
package app.host

import android.os.Build

object SamsungDeviceCheck {
    private fun hasSamsungSystemProperty(): Boolean {
        return try {
            // If this class is absent, Class.forName throws and the catch returns false. The
            // contains checks that follow are case-sensitive.
            Class.forName("android.os.SemSystemProperties")
            Build.FINGERPRINT.contains("samsung") ||
                    Build.HARDWARE.contains("samsung") ||
                    Build.PRODUCT.contains("samsung")
        } catch (e: Exception) {
            false
        }
    }

    fun isSamsungDevice(): Boolean {
        if (Build.BRAND.equals("samsung", ignoreCase = true) ||
            Build.MANUFACTURER.equals("samsung", ignoreCase = true) ||
            Build.BRAND.equals("galaxy", ignoreCase = true) ||
            Build.MANUFACTURER.startsWith("samsung", ignoreCase = true)
        ) {
            return true
        }

        // Known Samsung model name prefixes
        val isDeviceBranded = Build.DEVICE.matches(
            "^(sm-[a-z]|sc-[a-z]|gt-[a-z]|tb-[a-z]|shw-|sph-|sch-|sgh-).*".toRegex(
                RegexOption.IGNORE_CASE
            )
        )

        if (isDeviceBranded) {
            if (hasSamsungSystemProperty()) {
                return true
            }
        }
        return false
    }
}
