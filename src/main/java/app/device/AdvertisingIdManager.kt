/*
 * Caches the device's advertising ID in private shared preferences. requestAdvertisingId fetches
 * it on a BackgroundExecutor thread, and getAdvertisingId returns whatever was last stored, or an
 * empty string before the first successful fetch.
 */
package app.device

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.quatetec.common.log.AppLog

object AdvertisingIdManager {
    /**
     * Set only after an ID is stored, so a failed or null fetch lets the next request try again.
     */
    private var idFetched = false
    private const val PREF = "load_ads_id"
    private const val KEY = "app_ads_id"

    fun getAdvertisingId(context: Context): String =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()

    fun requestAdvertisingId(context: Context) {
        if (!idFetched) BackgroundExecutor.execute { fetchAdvertisingId(context) }
    }

    private fun fetchAdvertisingId(context: Context) {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            info.id?.let {
                AppLog.instance.debug("AdvertisingUtils", "AdvertisingId: $it")
                context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putString(KEY, it).apply()
                idFetched = true
            }
        } catch (e: Exception) {
            AppLog.instance.debug("AdvertisingUtils", "Customize Toolbar..." + e.message)
        }
    }
}
