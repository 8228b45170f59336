/*
 * Routes push notification calls from the RN bridge to an injected PushNotificationsJsi on the IO
 * dispatcher, wrapping the params and callback into a JsiRequest before matching the method name.
 */
package com.quatetec.platform.rn.wrapper

import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.PushNotificationsJsi
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Push notifications JSI methods for RN.
 */
class PushNotificationsJsiPlugin(private val pushNotificationsJsi: PushNotificationsJsi) : RnBridge.Plugin {

    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.IO) {
            // Unlike the plugins that build their Jsi per call, this one sends every call to the
            // same PushNotificationsJsi instance.
            val request = JsiRequest(JSONObject(params), callback)
            when (method) {
                "getToken" -> pushNotificationsJsi.getToken(request)
                "requestPermissions" -> pushNotificationsJsi.requestPermissions(request)
                "checkPermissions" -> pushNotificationsJsi.checkPermissions(request)
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
}
