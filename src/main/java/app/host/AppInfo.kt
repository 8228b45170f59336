package app.host

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.quatetec.common.utils.UserAgreement
import org.json.JSONObject

object AppInfo {
    /**
     * Returns "{}" when the intent is null or has no extras.
     */
    fun extrasToJson(intent: Intent?): String {
        val ext = JSONObject()
        if (intent != null) {
            for (key in intent.extras?.keySet().orEmpty()) {
                if (key == null) continue
                // Copies only String, Int, Boolean, Float, Double and Long values; other types and
                // nulls are dropped. Float is widened to Double for JSONObject.
                @Suppress("DEPRECATION")
                when (val o = intent.extras?.get(key)) {
                    is String -> ext.put(key, o)
                    is Int -> ext.put(key, o)
                    is Boolean -> ext.put(key, o)
                    is Float -> ext.put(key, o.toDouble())
                    is Double -> ext.put(key, o)
                    is Long -> ext.put(key, o)
                }
            }
        }
        return ext.toString()
    }

    fun getVersionInfo(context: Context): Pair<String, Long> {
        val packageManager = context.packageManager
        val packageName = context.packageName
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: "Unknown"
            // longVersionCode exists only from API 28; older releases expose just the int
            // versionCode.
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
                else packageInfo.versionCode.toLong()
            Pair(versionName, versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // Lookup failure yields ("Unknown", 0) rather than an exception.
            Pair("Unknown", 0L)
        }
    }

    var isAgreed : Boolean
        get() {
            return UserAgreement.instance.isAgreed()
        }
        set(value) {
            UserAgreement.instance.setAgreed(value)
        }
}
