/*
 * Forwards tracking requests from the web layer to AppsFlyerManager: custom events, purchases,
 * wishlist adds, content views and the customer user id, plus reads of the AppsFlyer UID and
 * enabled flag. Each tracking method first calls resolveWhenDisabled, so the call succeeds without
 * sending anything while AppsFlyer is disabled; getAppsFlyerUID and isEnabled skip that check. The
 * event methods pass a callback that handleAppsFlyerCallback turns into resolve or reject, while
 * setCustomerUserId resolves as soon as the id is handed over. Only eventName and userId are
 * required; other values pass through as read, null included.
 */
package com.capacitorjs.plugins.qpon

import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import org.json.JSONObject
import app.appsflyer.AppsFlyerManager

@CapacitorPlugin(name = "Appsflyer")
class AppsflyerPlugin : Plugin() {
    companion object {
        private const val KEY_EVENT_NAME = "eventName"
        private const val KEY_USER_ID = "userId"
        private const val KEY_JSON_PARAMS = "jsonParams"
        private const val KEY_REVENUE = "revenue"
        private const val KEY_PRICE = "price"
        private const val KEY_CURRENCY = "currency"
        private const val KEY_ORDER_ID = "orderId"
        private const val KEY_CONTENT_ID = "contentId"
        private const val KEY_CONTENT_TYPE = "contentType"
        private const val KEY_SKU = "sku"
        private const val KEY_AF_ID = "afId"
        private const val KEY_ENABLED = "enabled"
        private const val DEFAULT_CURRENCY = "USD"
        private const val ERROR_APPSFLYER = "AppsFlyer error"
        private const val ERROR_EVENT_NAME_REQUIRED = "eventName is required"
        private const val ERROR_USER_ID_REQUIRED = "userId is required"
    }

    /**
     * Maps each top-level key to its value, e.g. {"qty":2} gives qty to 2, with nested objects
     * kept as JSON values. Blank or malformed input gives an empty map, so the event is still
     * logged with no params.
     */
    private fun parseJsonToMap(jsonParams: String?): Map<String, Any> {
        if (jsonParams.isNullOrBlank()) return emptyMap()
        return try {
            val obj = JSONObject(jsonParams)
            obj.keys().asSequence().associateWith { obj.get(it) }
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    private fun handleAppsFlyerCallback(
        call: PluginCall,
        success: Boolean,
        statusCode: Any?,
        errorMessage: String?,
    ) {
        if (success) {
            call.resolve()
        } else {
            // Falls back to the generic message when AppsFlyer gives none; statusCode becomes the
            // reject code as text, e.g. 400 becomes "400".
            call.reject(errorMessage ?: ERROR_APPSFLYER, statusCode?.toString())
        }
    }

    // Resolves the call right away and returns true when AppsFlyer is disabled
    private fun resolveWhenDisabled(call: PluginCall): Boolean {
        if (AppsFlyerManager.isEnabled(context)) return false
        call.resolve()
        return true
    }

    @PluginMethod
    fun logEvent(call: PluginCall) {
        if (resolveWhenDisabled(call)) return
        // The "" default and isNullOrEmpty make an absent name and an empty name fail the same
        // check.
        var eventName = call.getString(KEY_EVENT_NAME, "")
        var jsonParams = call.getString(KEY_JSON_PARAMS, "")
        if (eventName.isNullOrEmpty()) {
            call.reject(ERROR_EVENT_NAME_REQUIRED)
            return
        }
        var paramMap: Map<String, Any> = parseJsonToMap(jsonParams)
        // The plugin call stays pending until AppsFlyerManager invokes this callback.
        AppsFlyerManager.logEvent(context, eventName, paramMap) { success, statusCode, errorMessage ->
            handleAppsFlyerCallback(call, success, statusCode, errorMessage)
        }
    }

    @PluginMethod
    fun setCustomerUserId(call: PluginCall) {
        if (resolveWhenDisabled(call)) return
        val userId = call.getString(KEY_USER_ID, "")
        if (userId.isNullOrEmpty()) {
            call.reject(ERROR_USER_ID_REQUIRED)
            return
        }
        // No callback is involved, so the call is resolved right after the hand-off.
        AppsFlyerManager.setCustomerUserId(context, userId)
        call.resolve()
    }

    @PluginMethod
    fun logPurchase(call: PluginCall) {
        if (resolveWhenDisabled(call)) return
        var eventName = call.getString(KEY_EVENT_NAME, "")
        if (eventName.isNullOrEmpty()) {
            call.reject(ERROR_EVENT_NAME_REQUIRED)
            return
        }
        // Revenue is not checked and may be passed on as null when absent.
        val revenue = call.getDouble(KEY_REVENUE)

        // Currency falls back to USD only when the key is absent.
        val currency = call.getString(KEY_CURRENCY, DEFAULT_CURRENCY)
        val orderId = call.getString(KEY_ORDER_ID)
        val contentId = call.getString(KEY_CONTENT_ID)
        val contentType = call.getString(KEY_CONTENT_TYPE)

        AppsFlyerManager.logPurchase(
            context,
            revenue,
            currency,
            orderId,
            contentId,
            contentType,
            eventName
        ) { success, statusCode, errorMessage ->
            handleAppsFlyerCallback(call, success, statusCode, errorMessage)
        }
    }

    @PluginMethod
    fun logAddToWishlist(call: PluginCall) {
        if (resolveWhenDisabled(call)) return
        // Nothing is required here; price and contentId may both reach AppsFlyerManager as null.
        val price = call.getDouble(KEY_PRICE)
        val contentId = call.getString(KEY_CONTENT_ID)

        AppsFlyerManager.logAddToWishlist(
            context,
            price,
            contentId
        ) { success, statusCode, errorMessage ->
            handleAppsFlyerCallback(call, success, statusCode, errorMessage)
        }
    }

    @PluginMethod
    fun logContentView(call: PluginCall) {
        if (resolveWhenDisabled(call)) return
        val price = call.getDouble(KEY_PRICE)
        val contentType = call.getString(KEY_CONTENT_TYPE)
        val sku = call.getString(KEY_SKU)

        AppsFlyerManager.logContentView(
            context,
            price,
            contentType,
            sku
        ) { success, statusCode, errorMessage ->
            handleAppsFlyerCallback(call, success, statusCode, errorMessage)
        }
    }

    @PluginMethod
    fun getAppsFlyerUID(call: PluginCall) {
        // Not gated by resolveWhenDisabled, so the UID is read even while AppsFlyer is disabled.
        val uid = AppsFlyerManager.getAppsFlyerUid(context)
        val ret = JSObject()
        ret.put(KEY_AF_ID, uid)
        call.resolve(ret)
    }

    @PluginMethod
    fun isEnabled(call: PluginCall) {
        val ret = JSObject()
        ret.put(KEY_ENABLED, AppsFlyerManager.isEnabled(context))
        call.resolve(ret)
    }
}
