/*
 * Routes in-app browser requests by method name to an InAppBrowserJsi bound to the activity,
 * running each on the main thread after wrapping the params and callback in a JsiRequest.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.platform.rn.jsi.InAppBrowserJsi
import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * InAppBrowser bridge plugin.
 */
class InAppBrowserJsiPlugin(
    private val activity: AppCompatActivity,
) : RnBridge.Plugin {
    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.Main) {
            // A fresh InAppBrowserJsi is built per call, so nothing on it carries over between
            // requests.
            val jsi = InAppBrowserJsi(activity)
            val request = JsiRequest(JSONObject(params), callback)
            // Names outside these four are handed to rejectUnknownMethod.
            when (method) {
                "close" -> jsi.close(request)
                "openInWebView" -> jsi.openInWebView(request)
                "openInExternalBrowser" -> jsi.openInExternalBrowser(request)
                "openInSystemBrowser" -> jsi.openInSystemBrowser(request)
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
}
