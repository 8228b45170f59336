/*
 * Routes crypto calls from the RN bridge to CryptoJsi on the IO dispatcher, turning the params
 * string into a JsiRequest that holds the callback and letting the method name pick encrypt,
 * decrypt or signHeaders.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.platform.rn.jsi.CryptoJsi
import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Crypto and signing JSI methods for RN.
 */
class NetWorkJsiPlugin(private val activity: AppCompatActivity) : RnBridge.Plugin {

    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.IO) {
            // Built anew on each call, so no CryptoJsi state carries over between calls.
            val jsi = CryptoJsi(activity)
            // Malformed params make JSONObject throw here, before any method is chosen.
            val request = JsiRequest(JSONObject(params), callback)
            when (method) {
                "encrypt" -> jsi.encrypt(request)
                "decrypt" -> jsi.decrypt(request)
                "signHeaders" -> jsi.signHeaders(request)
                else -> NativePluginCollector.rejectUnknownMethod(request)
            }
        }
}
