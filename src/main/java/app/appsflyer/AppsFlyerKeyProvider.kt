package app.appsflyer

import android.content.Context
import org.json.JSONObject

object AppsFlyerKeyProvider {

    @Volatile
    private var cachedDevKey: String? = null

    /**
     * Retrieves the AppsFlyer development key from the Capacitor configuration file.
     * The value is loaded lazily and cached for future calls.
     */
    @JvmStatic
    fun getDevKey(context: Context): String {
        // Fast path without locking; the @Volatile field makes a value written under the lock
        // visible here.
        cachedDevKey?.let { return it }

        return synchronized(this) {
            // A failed or missing lookup caches "" too, so the file is read at most once per
            // process.
            cachedDevKey ?: fetchDevKey(context.applicationContext).also {
                cachedDevKey = it
            }
        }
    }

    /**
     * Returns true when a dev key is available for SDK initialization.
     */
    @JvmStatic
    fun hasDevKey(context: Context): Boolean = SafeStringLoader.isNotBlank(getDevKey(context))

    /**
     * Any exception while reading or parsing becomes "", and the result is trimmed.
     */
    private fun fetchDevKey(context: Context): String = SafeStringLoader.loadSafely {
        context.assets.open("capacitor.config.json").bufferedReader().use { reader ->
            JSONObject(reader.readText()).optString("appsFlyerDevKey", "")
        }
    }
}
