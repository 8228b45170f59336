/*
 * Shared base for the event loggers. Each level method checks the configured threshold, then emit
 * builds a LoggerEvent with a trimmed stack trace and refreshed device context, formats it with
 * the configured formatter and passes the text to the subclass's write. Levels run debug 0, info
 * 1, warn 2 and error 3, so a config.logLevel of 2 lets through only warn and error. Failures
 * while formatting or writing are swallowed inside emit.
 */
package logging

import android.util.Log
import app.device.DeviceManager
import app.logformat.LogFormatterFactory
import com.quatetec.common.log.EventLogger
import com.quatetec.common.log.LoggerConfig
import com.quatetec.common.log.LoggerEvent
import com.quatetec.common.log.LoggerEventData
import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.NetworkUtils

abstract class AbstractLogger internal constructor(val config: LoggerConfig) : EventLogger {

    private fun emit(level: Int, tag: String, message: Any?, throwable: Throwable?, data: LoggerEventData) {
        // Keeps at most the first 5 stack-trace lines, then at most 300 characters of those. With
        // no throwable the trace is empty, so the message still ends in " #".
        val stackTrace = throwable?.let {
            Log.getStackTraceString(it)
                .lineSequence()
                .take(5)
                .joinToString("\n")
                .take(300)
        } ?: ""
        val msg = "$message #$stackTrace"
        // The context object comes from config and is changed in place, so every event this logger
        // emits shares it.
        val context = config.loggerContext
        context.deviceId = DeviceManager.instance.getDeviceId(AppContext.instance)
        // 仅在设备id为空时刷新网络状态
        context.networkStatus = if (context.deviceId == null || context.deviceId!!.isEmpty()) {
            NetworkUtils.getNetworkInfo(AppContext.instance).toString()
        } else {
            context.networkStatus
        }
        val event = LoggerEvent(level, tag, msg, context, data)

        val formatter = LogFormatterFactory.create(config.defaultFormat)
        // If the formatter throws, this falls back to a plain "level tag data" line, which leaves
        // out the message text.
        val serialized = runCatching { formatter.format(event) }
            .getOrElse { "${event.level} ${event.tag} ${event.data}" }

        // Exceptions from the subclass writer are discarded, so an entry whose write fails is lost
        // without notice.
        runCatching {
            write(serialized)
        }
    }

    override fun logInfo(tag: String, message: Any?, data: LoggerEventData) {
        if (config.logLevel <= 1) {
            emit(1, tag, message, null, data)
        }
    }

    override fun logWarn(tag: String, message: Any?, data: LoggerEventData) {
        if (config.logLevel <= 2) {
            emit(2, tag, message, null, data)
        }
    }

    override fun logDebug(tag: String, message: Any?, data: LoggerEventData) {
        if (config.logLevel <= 0) {
            emit(0, tag, message, null, data)
        }
    }

    override fun logError(tag: String, message: Any?, throwable: Throwable?, data: LoggerEventData) {
        if (config.logLevel <= 3) {
            emit(3, tag, message, throwable, data)
        }
    }

    /**
     * Delivers one fully formatted entry to the subclass's sink; it is called only from emit,
     * after level filtering.
     */
    abstract fun write(entry: String)
}
