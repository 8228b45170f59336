/*
 * Serves the bridge's notifyAppReady call by passing it to UpgradeJsi on the main thread; any
 * other method name goes to NativePluginCollector.rejectUnknownMethod.
 */
package com.quatetec.platform.rn.wrapper

import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.RnBridge
import com.quatetec.platform.rn.jsi.UpgradeJsi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpgradePlugin(private val activity: androidx.appcompat.app.AppCompatActivity) : RnBridge.Plugin {

    override suspend fun callSuspend(
        method: String,
        params: String,
        callback: (String) -> Unit
    ) {
        withContext(Dispatchers.Main) {
            // A fresh UpgradeJsi is built from the held activity on every call, so no state on it
            // carries over between calls.
            val upgradeJsi = UpgradeJsi(activity)
            val request = JsiRequest(JSONObject(params), callback)
            when (method) {
                "notifyAppReady" -> upgradeJsi.notifyAppReady(request);
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
    }
}
