/*
 * Routes scan-code calls from the RN bridge to an injected ScanCodeJsi on the IO dispatcher, so
 * openScan, checkPermissions and requestPermissions all reuse one instance.
 */
package com.quatetec.platform.rn.wrapper

import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.RnBridge
import com.quatetec.platform.rn.jsi.ScanCodeJsi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Scan-code JSI methods for RN.
 */
class ScanCodeJsiPlugin(private val scanCodeJsi: ScanCodeJsi) : RnBridge.Plugin {

    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.IO) {
            // JSONObject throws on malformed params, so no ScanCodeJsi method runs for them.
            val request = JsiRequest(JSONObject(params), callback)
            // Unmatched names, including ones handled by other plugins, go to rejectUnknownMethod.
            when (method) {
                "openScan" -> scanCodeJsi.openScan(request)
                "checkPermissions" -> scanCodeJsi.checkPermissions(request)
                "requestPermissions" -> scanCodeJsi.requestPermissions(request)
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
}
