/*
 * Routes geolocation requests by method name to one GeolocationJsi supplied at construction, so
 * every call through this plugin shares that instance.
 */
package com.quatetec.platform.rn.wrapper

import com.quatetec.platform.rn.jsi.GeolocationJsi
import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Geolocation bridge plugin.
 */
class GeolocationJsiPlugin(
    private val jsi: GeolocationJsi,
) : RnBridge.Plugin {
    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.Main) {
            // Parsing throws on params that aren't a JSON object, such as an empty string, before
            // the method name is looked at.
            val request = JsiRequest(JSONObject(params), callback)
            when (method) {
                "getCurrentPosition" -> jsi.getCurrentPosition(request)
                "requestPermissions" -> jsi.requestPermissions(request)
                "checkPermissions" -> jsi.checkPermissions(request)
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
}
