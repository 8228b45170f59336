package com.quatetec.platform.rn.jsi

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.common.log.LoggerEventData
import com.quatetec.common.log.LoggerManager
import com.quatetec.platform.utils.RetrieveLogUtils

/** JS log lines to LoggerManager (tag, data, eventData with a bizNode), and log retrieval to RetrieveLogUtils. */
class LoggerJsi(private val activity: AppCompatActivity) {
    private fun log(request: JsiRequest, level: Int) {
        val params = request.params
        val eventData = params.optJSONObject("eventData") ?: return request.reject("eventData is null")
        val bizNode = eventData.optString("bizNode").takeIf { it.isNotEmpty() } ?: return request.reject("bizNode is not empty")
        val extras = eventData.optJSONObject("extras")
        val data = LoggerEventData(
            bizNode = bizNode,
            logicNode = eventData.optString("logicNode"),
            sessionId = eventData.optString("sessionId"),
            userId = eventData.optString("userId"),
            loginState = eventData.optString("loginState"),
            deviceId = eventData.optString("deviceId"),
            extras = extras?.keys()?.asSequence()?.associateWithTo(mutableMapOf<String, Any?>()) { extras.opt(it) } ?: mutableMapOf(),
        )
        val tag = params.optString("tag").ifEmpty { "qplog" }
        val msg = params.optString("data")
        when (level) {
            1 -> LoggerManager.instance.logInfo(tag, msg, data)
            2 -> LoggerManager.instance.logWarn(tag, msg, data)
            3 -> LoggerManager.instance.logError(tag, msg, null, data)
            else -> LoggerManager.instance.logDebug(tag, msg, data)
        }
        request.resolve()
    }

    fun debug(request: JsiRequest) = log(request, 0)

    fun info(request: JsiRequest) = log(request, 1)

    fun warn(request: JsiRequest) = log(request, 2)

    fun error(request: JsiRequest) = log(request, 3)

    fun retrieveLog(request: JsiRequest) {
        RetrieveLogUtils.retrieveLog(request.params.optString("jsonStr"))
        request.resolve()
    }
}
