/*
 * Wraps Firebase Analytics and Crashlytics in a singleton that fetches both SDK handles on first
 * use and reports most outcomes as Result values instead of throwing. Every public method calls
 * init() when needed, so callers need no separate setup step. logEvent parses a JSON string and
 * converts it through the recursive toBundle before handing it to Firebase. logEvent and
 * setUserProperty also set the user ID first when one is given.
 */
package app.analytics

import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray
import org.json.JSONObject

object AnalyticsTracker {
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var crashlytics: FirebaseCrashlytics? = null
    /**
     * Set once by init() and never reset, so later init() calls do nothing and the same SDK
     * handles are reused.
     */
    private var initialized = false

    fun init() {
        if (!initialized) {
            firebaseAnalytics = Firebase.analytics
            crashlytics = FirebaseCrashlytics.getInstance()
            initialized = true
        }
    }
    /**
     * An empty message fails at once with IllegalArgumentException. Otherwise runCatching captures
     * any exception from Crashlytics. If crashlytics is null, the safe call skips logging and the
     * result is still success.
     */
    fun logBreadcrumb(message: String): Result<Unit> {
        if (!initialized) init()
        if (message.isEmpty()) {
            return Result.failure(IllegalArgumentException("Breadcrumb message cannot be empty"))
        }
        return runCatching {
            crashlytics?.log(message)
        }
    }

    /**
     * name and jsonParams must be non-empty, but userId may be empty, which leaves the current
     * user ID as it was. Malformed JSON, or an error from toBundle, comes back as a failure
     * Result. Example: jsonParams {"price":9.5,"tags":["a","b"]} logs a bundle with Double price
     * and String array tags.
     */
    fun logEvent(name: String, jsonParams: String, userId: String): Result<Unit> {
        if (!initialized) init()
        if (name.isEmpty() || jsonParams.isEmpty()) {
            return Result.failure(IllegalArgumentException("name or jsonParams is empty"))
        }
        return try {
            if (userId.isNotEmpty()) {
                firebaseAnalytics?.setUserId(userId)
            }
            val params = JSONObject(jsonParams)
            val bundle = toBundle(params)
            firebaseAnalytics?.logEvent(name, bundle)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    /**
     * Unlike the other methods, this one returns nothing, and any failure from Crashlytics is
     * dropped.
     */
    fun setCollectionEnabled(enabled: Boolean) {
        if (!initialized) {
            init()
        }
        runCatching {
            crashlytics?.setCrashlyticsCollectionEnabled(enabled)
        }
    }

    /**
     * An empty name or value is rejected before any SDK call. A given user ID is set before the
     * property, so both apply to the same user.
     */
    fun setUserProperty(name: String, value: String, userId: String): Result<Unit> {
        if (!initialized) init()
        if (name.isEmpty() || value.isEmpty()) {
            return Result.failure(IllegalArgumentException("name or value is empty"))
        }
        return try {
            if (userId.isNotEmpty()) {
                firebaseAnalytics?.setUserId(userId)
            }
            firebaseAnalytics?.setUserProperty(name, value) // Firebase Analytics: string user property
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    /**
     * A null or empty object gives an empty Bundle. Nested objects become nested Bundles, as deep
     * as the JSON nesting. JSONObject.NULL matches no branch, so that key is left out.
     */
    private fun toBundle(json: JSONObject?): Bundle {
        val bundle = Bundle()
        if (json == null || json.length() == 0) return bundle

        json.keys().asSequence().forEach { key ->
            try {
                when (val v = json.get(key)) {
                    is String  -> bundle.putString(key, v)
                    is Boolean  -> bundle.putBoolean(key, v)
                    is Int      -> bundle.putInt(key, v)
                    is Long     -> bundle.putLong(key, v)
                    is Float    -> bundle.putFloat(key, v)
                    is Double   -> bundle.putDouble(key, v)

                    is JSONObject -> bundle.putBundle(key, toBundle(v))

                    is JSONArray -> {
                        // An empty array has no first element to decide its type, so no key is
                        // written for it.
                        if (v.length() == 0) return@forEach
                        // The first element decides the array type
                        when (val first = v.get(0)) {
                            is JSONObject -> {
                                // getJSONObject throws if a later element is not an object, and
                                // the catch below reports that against this key.
                                val parcels = Array(v.length()) { i ->
                                    toBundle(v.getJSONObject(i))
                                }
                                bundle.putParcelableArray(key, parcels)
                            }
                            is String -> {
                                // getString turns later non-string elements into their string form
                                // rather than failing.
                                val arr = Array(v.length()) { i -> v.getString(i) }
                                bundle.putStringArray(key, arr)
                            }
                            is Number -> {
                                // Each number, whether Int, Long or Double, is narrowed to Float,
                                // so [1, 2.5] becomes [1.0f, 2.5f]. A later non-number element
                                // fails the cast.
                                val arr = FloatArray(v.length()) { i ->
                                    (v.get(i) as Number).toFloat()
                                }
                                bundle.putFloatArray(key, arr)
                            }
                            else -> { /** skip unsupported element types */ }
                        }
                    }

                }
            } catch (e: Exception) {
                // The message names the key but the original exception is not attached as the
                // cause. The throw leaves forEach and is caught by logEvent.
                throw Exception("Failed to process key '$key': ${e.message}")
            }
        }
        return bundle
    }
}
