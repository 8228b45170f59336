/*
 * Wraps the AppsFlyer SDK singleton behind static methods that do nothing unless a dev key is
 * configured. Every method that touches the SDK first checks the key through AppsFlyerKeyProvider,
 * which reads it once and caches it. When the key is missing these methods return quietly and
 * never invoke a callback. The event helpers build parameter maps and pass them to logEvent, which
 * adapts the SDK's success and error listener into a ResultCallback. Deep links arrive through the
 * listener registered in subscribeDeepLink, which reports either the link or a reason string.
 */
package app.appsflyer

import android.content.Context
import android.content.Intent
import callback.ResultCallback
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.quatetec.common.log.AppLog

object AppsFlyerManager {

    @JvmStatic
    fun subscribeDeepLink(context: Context, dpCallback: ResultCallback) {
        // Without a dev key the listener is never registered, so dpCallback is never invoked.
        if (!isEnabled(context)) return

        AppsFlyerLib.getInstance().subscribeForDeepLink(object : DeepLinkListener {
            override fun onDeepLinking(deepLinkResult: DeepLinkResult) {
                when (deepLinkResult.status) {
                    DeepLinkResult.Status.FOUND -> {
                        AppLog.instance.debug(TAG, "Deep link found")
                        val deepLinkObj: DeepLink = deepLinkResult.deepLink
                        try {
                            // Only building this log message can throw here; if it does, the
                            // callback reports failure and the handler stops.
                            AppLog.instance.info(TAG, "The DeepLink data is: $deepLinkObj")
                        } catch (e: Exception) {
                            dpCallback.invoke(false, "", "DeepLink data came back null")
                            return
                        }

                        // Comparing with true means a null flag falls into the direct branch.
                        if (deepLinkObj.isDeferred == true) {
                            AppLog.instance.debug(TAG, "This is a deferred deep link")
                        } else {
                            AppLog.instance.debug(TAG, "This is a direct deep link")
                        }

                        try {
                            val channel = deepLinkObj.deepLinkValue
                            // A found link with a null or empty deepLinkValue returns without
                            // invoking the callback, so the caller gets no result for it.
                            if (channel.isNullOrEmpty()) {
                                return
                            }
                            // On success the payload is the whole DeepLink's string form, not just
                            // deepLinkValue.
                            dpCallback.invoke(true, deepLinkObj.toString(), "")
                        } catch (e: Exception) {
                            dpCallback.invoke(false, "", "There's been an error: $e")
                        }
                    }
                    DeepLinkResult.Status.NOT_FOUND -> {
                        dpCallback.invoke(false, "", "Deep link not found")
                    }
                    else -> {
                        val deepLinkError = deepLinkResult.error
                        dpCallback.invoke(false, "", "There was an error getting Deep Link data: $deepLinkError")
                    }
                }
            }
        })
    }

    /**
     * Each call creates a new adapter bound to exactly one callback.
     */
    private fun createRequestListener(callback: ResultCallback): AppsFlyerRequestListener =
        RequestCallbackAdapter(callback)
        
    @JvmStatic
    fun getAppsFlyerUid(context: Context): String {
        if (!isEnabled(context)) return ""
        // A null UID from the SDK becomes "", so callers get "" both when disabled and when no UID
        // exists.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context) ?: ""
    }

    @JvmStatic
    fun handleDeepLink(intent: Intent?, context: Context) {
        if (intent == null || !isEnabled(context)) return
        AppsFlyerLib.getInstance().performOnDeepLinking(intent, context)
    }

    @JvmStatic
    fun initialize(context: Context) {
        // The key is trimmed first; a blank or missing key skips init entirely.
        val apiKey = SafeStringLoader.trimOrEmpty(AppsFlyerKeyProvider.getDevKey(context))
        if (apiKey.isEmpty()) return

        // No conversion data listener is passed, so conversion data is not delivered through this
        // call.
        AppsFlyerLib.getInstance().init(apiKey, null, context)
    }

    @JvmStatic
    fun isEnabled(context: Context): Boolean = AppsFlyerKeyProvider.hasDevKey(context)

    @JvmStatic
    fun logAddToWishlist(
        context: Context,
        price: Double?,
        contentId: String?,
        eventCallback: ResultCallback
    ) {
        // Example: logAddToWishlist(ctx, null, "sku1", cb) sends only af_content_id=sku1, because
        // logEvent drops the null price.
        val params = mapOf(
            "af_price" to price,
            "af_content_id" to contentId
        )
        logEvent(context, "af_add_to_wishlist", params, eventCallback)
    }

    @JvmStatic
    fun logContentView(
        context: Context,
        price: Double?,
        contentType: String?,
        contentId: String?,
        eventCallback: ResultCallback
    ) {
        val params = mapOf(
            "af_price" to price,
            "af_content_type" to contentType,
            "af_content_id" to contentId
        )
        logEvent(context, "af_content_view", params, eventCallback)
    }

    @JvmStatic
    fun logEvent(
        context: Context,
        eventName: String,
        params: Map<String, Any?>,
        eventCallback: ResultCallback
    ) {
        if (!isEnabled(context)) return
        // AppsFlyer expects non-null values, so null parameters are dropped
        val filteredParams = params.filterValues { it != null }.mapValues { it.value!! }
        AppsFlyerLib.getInstance().logEvent(
            context,
            eventName,
            filteredParams,
            createRequestListener(eventCallback)
        )
    }

    @JvmStatic
    fun logPurchase(
        context: Context,
        price: Double?,
        currency: String?,
        orderId: String?,
        contentId: String?,
        contentType: String?,
        eventName: String,
        eventCallback: ResultCallback
    ) {
        // Here the price is sent as af_revenue rather than af_price, and the event name comes from
        // the caller.
        val params = mapOf(
            "af_revenue" to price,
            "af_currency" to currency,
            "af_order_id" to orderId,
            "af_content_id" to contentId,
            "af_content_type" to contentType
        )
        logEvent(context, eventName, params, eventCallback)
    }

    @JvmStatic
    fun setCustomerUserId(context: Context, userId: String) {
        if (!isEnabled(context)) return
        // The user id is passed as given, without trimming or a blank check.
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
    }

    @JvmStatic
    fun start(context: Context) {
        // Uses the same key check as initialize; the launch result is only logged and never
        // reaches a caller.
        val apiKey = SafeStringLoader.trimOrEmpty(AppsFlyerKeyProvider.getDevKey(context))
        if (apiKey.isEmpty()) return
        AppsFlyerLib.getInstance().start(context, apiKey, object : AppsFlyerRequestListener {
            override fun onSuccess() {
                AppLog.instance.debug(TAG, "Launch sent successfully, got 200 response code from server")
            }

            override fun onError(errorCode: Int, errorDesc: String) {
                AppLog.instance.error(TAG, "Launch failed to be sent:\nError code: $errorCode\nError description: $errorDesc")
            }
        })
    }

    @JvmStatic
    fun updateUninstallToken(context: Context, token: String) {
        if (!isEnabled(context)) return
        // The token is forwarded unchanged.
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token)
    }

    /**
     * On success the callback gets (true, null, null); on error it gets (false, errorCode,
     * message). The second argument is therefore a String in deep-link results but an Int code
     * here.
     */
    private class RequestCallbackAdapter(
        private val callback: ResultCallback
    ) : AppsFlyerRequestListener {
        override fun onSuccess() {
            callback.invoke(true, null, null)
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            callback.invoke(false, errorCode, errorMessage)
        }
    }

    /**
     * Tag shared by every log line in this object.
     */
    private const val TAG = "AppsFlyerManager"
}
