/*
 * Picks a formatter by exact, case-sensitive name; only "JSON" selects JSON output.
 */
package app.logformat

/**
 * Formatter 工厂：按格式名创建对应实现。
 */
object LogFormatterFactory {
    fun create(format: String): LogFormatter =
        when (format) {
            "JSON" -> JsonLogFormatter()
            else -> PlainLogFormatter()  //未知格式降级到 PLAIN
        }
}
