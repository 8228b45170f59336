/*
 * Holds mutable logger settings where every field but uploadUrl has a default; each setter
 * overwrites one property and returns the same instance, so calls chain on one object.
 */
package com.quatetec.platform.log

import androidx.annotation.Keep

@Keep
data class LoggerConfig(
    var loggerType: String = "LOGAN",
    var logLevel: Int = 1,
    var defaultFormat: String = "JSON",
    var retentionPolicy: Int = 3,
    var uploadUrl: String,
    var loggerContext: LoggerContext = LoggerContext()
) {


    /**
     * Mutating in place also changes the equals and hashCode results this data class derives from
     * its properties.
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

    fun setLogFormat(logFormat: String): LoggerConfig {
        this.defaultFormat = logFormat
        return this
    }

    fun setLogger(loggerType: String): LoggerConfig {
        this.loggerType = loggerType
        return this
    }
}
