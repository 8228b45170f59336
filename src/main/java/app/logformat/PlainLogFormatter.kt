/*
 * Formats an event as whatever its own toString returns, unchanged.
 */
package app.logformat

import com.quatetec.common.log.LoggerEvent

/**
 * 委托给 [LoggerEvent.toString]；格式名不是 JSON 时使用。
 */
class PlainLogFormatter : LogFormatter {
    override fun format(entry: LoggerEvent): String = entry.toString()
}
