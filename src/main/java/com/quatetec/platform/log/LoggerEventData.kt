/*
 * Carries one log event: a required business node, optional context fields, a creation-time
 * timestamp and a mutable extras map.
 */
package com.quatetec.platform.log

import androidx.annotation.Keep

@Keep
data class LoggerEventData(
    val bizNode: String,
    val logicNode: String? = null,
    val sessionId: String? = null,
    val userId: String? = null,
    val loginState: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val extras: MutableMap<String, Any?> = mutableMapOf()
){
    /**
     * Changes this instance in place and returns it, so calls can be chained.
     */
    fun addExtras(key: String, value: Any?): LoggerEventData {
        extras[key] = value
        return this
    }
}
