/*
 * Per-event log metadata covering business and logic nodes, user and session state, a
 * creation-time timestamp and free-form extras.
 */
package com.quatetec.common.log

import androidx.annotation.Keep

@Keep
data class LoggerEventData(
    //上报的业务节点
    val bizNode: String? = null,
    // 上报的逻辑场景节点
    val logicNode: String? = null,
    val sessionId: String? = null,
    //用户id
    val userId: String? = null,
    //用户登录状态
    val loginState: String? = null,
    //本地设备号
    val deviceId: String? = null,
    //日志时间戳
    val timestamp: Long = System.currentTimeMillis(),
    val extras: MutableMap<String, Any?> = mutableMapOf()
) {
    /**
     * Writes into the map in place and overwrites any existing key. Returns this for chaining, and
     * instances made by copy() share this same map.
     */
    fun addExtras(key: String, value: Any?): LoggerEventData {
        extras[key] = value
        return this
    }

    /**
     * deviceId is not included in this text.
     */
    override fun toString(): String {
        return "LoggerEventData(" +
                "bizNode=$bizNode, " +
                "logicNode=$logicNode, " +
                "sessionId=$sessionId, " +
                "userId=$userId, " +
                "loginState=$loginState, " +
                "timestamp=$timestamp, " +
                "extras=$extras" +
                ")"
    }
}
