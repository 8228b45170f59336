/*
 * Routes navigation bar requests by method name to a NavBarJsi for the activity, on the main
 * thread; withContext suspends the caller until the handler call returns.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.NavBarJsi
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * NavBar bridge plugin.
 */
class NavBarJsiPlugin(
    private val activity: AppCompatActivity,
) : RnBridge.Plugin {
    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.Main) {
            val jsi = NavBarJsi(activity)
            // The callback is handed on inside the JsiRequest; this plugin never invokes it
            // directly.
            val request = JsiRequest(JSONObject(params), callback)
            // Four names are recognised, and any other goes to rejectUnknownMethod.
            when (method) {
                "setNavigationBarColor" -> jsi.setNavigationBarColor(request)
                "hide" -> jsi.hide(request)
                "show" -> jsi.show(request)
                "setTransparency" -> jsi.setTransparency(request)
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
}
