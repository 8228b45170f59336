/*
 * Holds mutable logger settings, where uploadUrl is the only value without a default. Each setter
 * assigns one property and returns this same instance, so calls can be chained on a shared object.
 */
package com.quatetec.common.log

import androidx.annotation.Keep

@Keep
data class LoggerConfig(
        /**
         * 日志打印类型
         */
        var loggerType: String = "LOGAN",
        /**
         * 日志等级
         */
        var logLevel: Int = 1,
        /**
         * 日志格式
         */
        var defaultFormat: String = "JSON",
        /**
         * 日志文件保存时间
         */
        var retentionPolicy: Int = 3,
        /**
         * 日志上报地址
         */
        var uploadUrl: String,
        /**
         * 日志配置的上下文
         */
        var loggerContext: LoggerContext = LoggerContext()
) {
    /**
     * Setters change the receiver in place instead of copying it, so every holder of this config
     * sees the change.
     */
    fun setLogLevel(logLevel: Int): LoggerConfig {
        this.logLevel = logLevel
        return this
    }

    fun setLoggerContext(loggerContext: LoggerContext): LoggerConfig {
        this.loggerContext = loggerContext
        return this
    }

    fun setRetentionPolicy(retentionPolicy: Int): LoggerConfig {
        this.retentionPolicy = retentionPolicy
        return this
    }

    /**
     * The format is stored in defaultFormat.
     */
    fun setLogFormat(logFormat: String): LoggerConfig {
        this.defaultFormat = logFormat
        return this
    }

    /**
     * The type is stored in loggerType.
     */
    fun setLogger(loggerType: String): LoggerConfig {
        this.loggerType = loggerType
        return this
    }
}
