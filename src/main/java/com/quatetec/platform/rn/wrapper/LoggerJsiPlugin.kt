/*
 * Routes log-writing and log-retrieval requests from the bridge to a LoggerJsi built for the
 * activity, dispatching on the method name on the main thread.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.LoggerJsi
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Activity-scoped Logger bridge plugin.
 */
class LoggerJsiPlugin(
    private val activity: AppCompatActivity,
) : RnBridge.Plugin {
    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.Main) {
            // Built anew on each call, so the plugin holds no logger state of its own between
            // requests.
            val jsi = LoggerJsi(activity)
            // Invalid JSON params throw here, before the switch.
            val request = JsiRequest(JSONObject(params), callback)
            when (method) {
                "retrieveLog" -> jsi.retrieveLog(request)
                "info" -> jsi.info(request)
                "warn" -> jsi.warn(request)
                "debug" -> jsi.debug(request)
                "error" -> jsi.error(request)
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
}
