/*
 * Single-method contract; each implementation chooses its own line layout.
 */
package app.logformat

import com.quatetec.common.log.LoggerEvent

/**
 * 把 [LoggerEvent] 转为一行日志文本。
 */
interface LogFormatter {
    fun format(entry: LoggerEvent): String
}
