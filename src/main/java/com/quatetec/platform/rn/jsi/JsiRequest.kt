package com.quatetec.platform.rn.jsi

import org.json.JSONObject

/** One call from JS: its params, answered once through the callback with the data or {"error": message}. */
class JsiRequest(val params: JSONObject, private val callback: (String) -> Unit) {
    fun resolve(data: JSONObject = JSONObject()) = callback(data.toString())

    fun reject(message: String) = callback(JSONObject().put("error", message).toString())
}
