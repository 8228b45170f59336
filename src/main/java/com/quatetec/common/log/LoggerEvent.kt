/*
 * Bundles a log level, tag and payload with its device context and per-event metadata.
 */
package com.quatetec.common.log

import androidx.annotation.Keep

@Keep
data class LoggerEvent(
    // 基础
    val level: Int,//日志等级
    val tag: String,//日志 tag
    val data: Any? = null,//日志数据
    // 上下文
    var loggerContext: LoggerContext,
    //日志元数据
    var loggerEventData: LoggerEventData
) {
    /**
     * Replaces the context on this same instance and returns it without copying, so every holder
     * of this event sees the change.
     */
    fun withLoggerContext(loggerContext: LoggerContext): LoggerEvent {
        this.loggerContext = loggerContext
        return this
    }

    override fun toString(): String {
        return "LoggerEvent(" +
                "level=$level, " +
                "tag=$tag, " +
                "data=$data, " +
                "context=$loggerContext, " +
                "event=$loggerEventData" +
                ")"
    }
}
