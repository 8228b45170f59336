/*
 * Routes settings calls from the bridge to SettingsJsi by method name on the main thread, and
 * hands any other name to NativePluginCollector.rejectUnknownMethod.
 */
package com.quatetec.platform.rn.wrapper

import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.RnBridge
import com.quatetec.platform.rn.jsi.SettingsJsi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SysSettingPlugin(private val jsi: SettingsJsi) : RnBridge.Plugin {

    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) {
        withContext(Dispatchers.Main) {
            // Each handler gets the params as JSON together with the callback through which it
            // answers the bridge.
            val request = JsiRequest(JSONObject(params), callback)
            when (method) {
                "openApplicationSettings" -> jsi.openApplicationSettings(
                    request
                )
                "openNotificationSettingPage" -> jsi.openNotificationSettingPage(
                    request
                )
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
    }

}
