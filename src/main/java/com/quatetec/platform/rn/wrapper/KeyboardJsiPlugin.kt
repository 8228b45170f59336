/*
 * Handles keyboard show and hide requests synchronously in call, building a KeyboardJsi for the
 * activity and a JsiRequest from the params each time.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.KeyboardJsi
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keyboard bridge plugin.
 */
class KeyboardJsiPlugin(
    private val activity: AppCompatActivity,
) : RnBridge.Plugin {
    /**
     * No switch to Dispatchers.Main happens here, so the work runs on whichever thread invokes
     * call.
     */
    override fun call(method: String, params: String, callback: (String) -> Unit) {
        // The inherited call runs before params are parsed.
        super.call(method, params, callback)
        val jsi = KeyboardJsi(activity)
        val request = JsiRequest(JSONObject(params), callback)
        when (method) {
            "show" -> jsi.show(request)
            "hide" -> jsi.hide(request)
            else -> NativePluginCollector.rejectUnknownMethod(request)
        }
    }

    // Keyboard calls are handled synchronously in call(); the suspending path does nothing.
    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.Main) {}
}
