/*
 * Gathers host app details: it flattens an Intent's extras into a JSON string, reads the installed
 * package's version name and code, and exposes the agreement flag held by UserAgreement. The
 * members share no state and each reads its source when called.
 */
package app.host

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.quatetec.common.utils.UserAgreement
import org.json.JSONObject

object AppInfo {
    fun extrasToJson(intent: Intent?): String {
        val json = JSONObject()
        if (intent != null) {
            // Null extras give an empty key set, so an Intent without extras yields "{}".
            for (key in intent.extras?.keySet().orEmpty()) {
                if (key == null) continue
                // Only the six listed scalar types are copied. Any other value, such as a Bundle,
                // an array or null, is skipped silently.
                @Suppress("DEPRECATION")
                when (val value = intent.extras?.get(key)) {
                    is String -> json.put(key, value)
                    is Int -> json.put(key, value)
                    is Boolean -> json.put(key, value)
                    is Float -> json.put(key, value.toDouble())
                    is Double -> json.put(key, value)
                    is Long -> json.put(key, value)
                }
            }
        }
        return json.toString()
    }

    fun getVersionInfo(context: Context): Pair<String, Long> {
        val packageManager = context.packageManager
        val packageName = context.packageName
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: "Unknown"
            // longVersionCode exists from API 28 (P). Older releases only have the int
            // versionCode, which is widened here to Long.
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
                else packageInfo.versionCode.toLong()
            Pair(versionName, versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // A missing package yields ("Unknown", 0L) instead of throwing.
            Pair("Unknown", 0L)
        }
    }

    /**
     * This property has no backing field, so each read or write goes straight to
     * UserAgreement.instance.
     */
    var isAgreed : Boolean
        get() {
            return UserAgreement.instance.isAgreed()
        }
        set(value) {
            UserAgreement.instance.setAgreed(value)
        }
}
