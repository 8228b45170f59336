/*
 * Capacitor plugin "Logger" exposing four level methods and retrieveLog to the web layer. Each
 * level method passes a fixed level number to logger. That helper reads a tag, a message and an
 * eventData object from the call, builds LoggerEventData and hands it to LoggerManager. It then
 * resolves the call, or rejects it on bad input or on any exception. retrieveLog forwards the
 * "jsonStr" argument to RetrieveLogUtils by reflection.
 */
package com.capacitorjs.plugins.qpon

import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.quatetec.common.log.LoggerEventData
import com.quatetec.common.log.LoggerManager
import com.quatetec.platform.utils.RetrieveLogUtils
import org.json.JSONObject

@CapacitorPlugin(name = "Logger")
class LoggerPlugin : Plugin() {

    /**
     * A null object gives an empty map. A value whose get throws is stored as null instead of
     * failing the whole conversion; for example {"a":1} becomes {a=1}.
     */
    private fun jsonObjectToMutableMap(obj: JSONObject?): MutableMap<String, Any?> {
        if (obj == null) return mutableMapOf()
        return obj.keys().asSequence().associateWithTo(mutableMapOf()) { key ->
            try { obj.get(key) } catch (e: Exception) { null }
        }
    }

    /**
     * Level 0 is debug, 1 info, 2 warn and 3 error, and any other number falls to debug. The early
     * returns inside runCatching leave the function after rejecting, so resolve is skipped.
     */
    private fun logger(call: PluginCall, logLevel: Int) {
        runCatching {
            // The tag defaults to "qplog" when absent; msg may stay null and is passed on as is.
            val tag = call.getString("tag") ?: "qplog"
            val msg = call.getString("data")
            val eventDataJson = call.getObject("eventData")
                ?: return call.reject("eventData is null")
            // optString yields an empty string for a missing key, so both a missing and an empty
            // bizNode reject the call.
            val bizNode = eventDataJson.optString("bizNode").takeIf { it.isNotEmpty() }
                ?: return call.reject("bizNode is not empty")
            // These fields are not checked and become empty strings when absent.
            val logicNode = eventDataJson.optString("logicNode")
            val sessionId = eventDataJson.optString("sessionId")
            val userId = eventDataJson.optString("userId")
            val loginState = eventDataJson.optString("loginState")
            val deviceId = eventDataJson.optString("deviceId")
            val extras = jsonObjectToMutableMap(eventDataJson.optJSONObject("extras"))

            val loggerEventData = LoggerEventData(
                bizNode = bizNode,
                logicNode = logicNode,
                sessionId = sessionId,
                userId = userId,
                loginState = loginState,
                deviceId = deviceId,
                extras = extras
            )

            when (logLevel) {
                1 -> {
                    LoggerManager.instance.logInfo(tag, msg, loggerEventData)
                }

                2 -> {
                    LoggerManager.instance.logWarn(tag, msg, loggerEventData)
                }

                3 -> {
                    // Only the error level uses the extra third argument of LoggerManager, and it
                    // is passed null here.
                    LoggerManager.instance.logError(tag, msg, null, loggerEventData)
                }

                else -> {
                    LoggerManager.instance.logDebug(tag, msg, loggerEventData)
                }
            }
            // This is reached only when logging did not throw; any exception goes to onFailure
            // instead.
            call.resolve()
        }.onFailure {
            call.reject(it.message)
        }
    }

    @PluginMethod
    fun debug(call: PluginCall) {
        logger(call, 0)
    }

    @PluginMethod
    fun info(call: PluginCall) {
        logger(call, 1)
    }

    @PluginMethod
    fun warn(call: PluginCall) {
        logger(call, 2)
    }

    @PluginMethod
    fun error(call: PluginCall) {
        logger(call, 3)
    }

    @PluginMethod
    fun retrieveLog(call: PluginCall) {
        // 通过反射调用 RetrieveLogUtils.retrieveLog
        runCatching {
            // Invoked with a null receiver, so retrieveLog must be static and take one String;
            // lookup or invocation failures reject the call.
            RetrieveLogUtils::class.java.getMethod("retrieveLog", String::class.java)
                .invoke(null, call.getString("jsonStr"))
            // The value returned by invoke is discarded; success only means no exception was
            // thrown.
            call.resolve()
        }.onFailure {
            call.reject(it.message)
        }
    }
}
