/*
 * Routes permission calls from the RN bridge to PermissionJsi on the IO dispatcher, parsing the
 * params string into a JsiRequest that carries the callback and matching the method name against
 * four request or check entries.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.PermissionJsi
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Permission JSI methods for RN.
 */
class PermissionJsiPlugin(private val activity: AppCompatActivity) : RnBridge.Plugin {

    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.IO) {
            // A new PermissionJsi wraps the activity for every call, so no instance is shared
            // between calls.
            val jsi = PermissionJsi(activity)
            val request = JsiRequest(JSONObject(params), callback)
            // Names must match exactly, including case; anything else goes to rejectUnknownMethod.
            when (method) {
                "requestAllPermissionsWithCallback" -> jsi.requestAllPermissionsWithCallback(request)
                "requestPermissionWithCallback" -> jsi.requestPermissionWithCallback(request)
                "checkPermissionGranted" -> jsi.checkPermissionGranted(request)
                "checkAllPermissionsGranted" -> jsi.checkAllPermissionsGranted(request)
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
}
