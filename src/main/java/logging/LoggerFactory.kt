/*
 * Picks an EventLogger implementation from a config's logger type, reached through one shared
 * factory instance.
 */
package logging

import com.quatetec.common.log.EventLogger
import com.quatetec.common.log.LoggerConfig

/**
 * 日志工厂：loggerType 为 LOGAN 时使用 Logan，否则使用控制台
 */
class LoggerFactory private constructor() {

    companion object {
        val instance = LoggerFactory()
    }

    fun create(config: LoggerConfig): EventLogger {
        // Matching uses exact string equality, so any other value, such as lowercase "logan",
        // falls back to ConsoleLogger.
        return when (config.loggerType) {
            "LOGAN" -> LoganLogger(config)
            else -> ConsoleLogger(config)
        }
    }

}
