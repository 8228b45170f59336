/*
 * Maps 0–3 to fixed labels; any other level, e.g. 7, comes back as its digits.
 */
package com.quatetec.common.log

/**
 * 日志等级名：0 DEBUG、1 INFO、2 WARN、3 ERROR（AbstractLogger 的等级）。
 */
object LogLevelNames {
    val instance get() = this

    fun label(level: Int): String = when (level) {
        0 -> "DEBUG"
        1 -> "INFO"
        2 -> "WARN"
        3 -> "ERROR"
        else -> level.toString()
    }
}
