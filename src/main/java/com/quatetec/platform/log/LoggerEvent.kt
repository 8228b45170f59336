/*
 * Bundles a level, tag and optional payload with device context and event data; setLoggerContext
 * replaces the context in place and returns the same event for chaining.
 */
package com.quatetec.platform.log

import androidx.annotation.Keep

/**
 * logger的事件对象，包含业务内容对象和设备信息对象
 */
@Keep
data class LoggerEvent(
    val level: Int,
    val tag: String,
    val data: Any? = null,
    var loggerContext: LoggerContext,
    var loggerEventData: LoggerEventData
) {
    fun setLoggerContext(loggerContext: LoggerContext): LoggerEvent {
        this.loggerContext = loggerContext
        return this
    }

    override fun toString(): String {
        return "LoggerEvent(level=$level, tag=$tag, data=$data, context=$loggerContext, event=$loggerEventData)"
    }
}
