/*
 * Gathers device information in one place: the stored device ID, identity IDs, the advertising ID,
 * dark mode and screen size. It also starts the device-check SDK. Identity IDs come from the JSON
 * saved by DeviceIdentityStore, so they are empty until its refreshIds has run. initDevice reads
 * the SDK settings from manifest meta-data, initialises NtesCsDeviceManager and requests a token.
 */
package app.device

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import com.quatetec.common.log.AppLog
import com.quatetec.common.storage.MmkvManager
import org.json.JSONObject

object DeviceManager {
    val instance get() = this
    /**
     * A non-empty MmkvManager value takes priority. Otherwise the older preference value is
     * returned, or an empty string if neither store has one.
     */
    fun getDeviceId(context: Context): String {
        val deviceId = MmkvManager.getString("qpon_device_id")
        if (deviceId.isNotEmpty()) return deviceId
        // Fall back to the legacy Capacitor preference store.
        return context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .getString("qpon_device_id", null) ?: ""
    }
    /**
     * A missing key, or stored JSON that is empty or unparsable, gives an empty string. For
     * example, before any refresh JSONObject("") throws and the catch returns "".
     */
    fun getIdOfType(type: DeviceIdType): String {
        return try {
            val ids = DeviceIdentityStore.getStdId()
            val obj = JSONObject(ids)
            when (type) {
                DeviceIdType.OUID -> obj.optString("ouid", "")
                DeviceIdType.GUID -> obj.optString("guid", "")
                DeviceIdType.DUID -> obj.optString("duid", "")
                DeviceIdType.APID -> obj.optString("apid", "")
            }
        } catch (_: Exception) {
            ""
        }
    }
    fun getAdvertisingId(context: Context): String {
        return AdvertisingIdManager.getAdvertisingId(context)
    }
    fun getStandardId(context: Context): String {
        return DeviceIdentityStore.getStdId()
    }

    fun isDarkMode(context: Context): Boolean {
        // Masking keeps only the night bits of uiMode, so UI_MODE_NIGHT_UNDEFINED counts as not
        // dark.
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
    fun initDevice(context: Context){
        // runCatching drops any exception, such as a failing getApplicationInfo, without logging
        // it.
        runCatching {
            AppLog.instance.debug("DeviceManager", "initNTESCSDevice")
            val ai: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle: Bundle? = ai.metaData
            if(bundle != null) {
                // A missing app id or URL leaves initDevice before anything is initialised.
                // Because runCatching is inline, this return exits the whole function, not just
                // the lambda.
                val appId = bundle.getString("mobsec_app_id")?:return;
                val serverUrl = bundle.getString("mobsec_url")?:return;
                NtesCsDeviceManager.initSdk(context,appId,serverUrl)
                NtesCsDeviceManager.fetchToken(
                    onSuccess = this::onTokenReceived,
                    onError = this::onTokenError
                )
            }
        }
    }
    private fun onTokenReceived(token: String) {
        AppLog.instance.info("DeviceManager", "initNTESCSDevice,$token")
        NtesCsDeviceManager.saveDfp(token)
    }

    private fun onTokenError(error: Int) {
        AppLog.instance.error("DeviceManager", "initNTESCSDevice code:$error")
    }

}
