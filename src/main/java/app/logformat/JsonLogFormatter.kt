/*
 * Builds a single-line JSON string for a log event by hand with a StringBuilder, not through a
 * JSON library. format writes the fixed fields in order and nests the logger context and the event
 * data as objects. It sends each value through toJsonValue, which recurses into maps and iterables
 * and calls escapeJson for strings and keys.
 */
package app.logformat

import com.quatetec.common.log.LogLevelNames
import com.quatetec.common.log.LoggerEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 把 [LoggerEvent] 序列化为单行 JSON。
 *
 * 输出形如：
 * ```
 * {"date":"…","level":"…","tag":…,"data":…,"context":{…},"event":{…}}
 * ```
 *
 * - 基础类型（String/Number/Boolean/null）直接按 JSON 语法打印；
 *   `Map`/`Iterable` 递归展开，`JSONObject` 原样输出；其他对象退化到 `toString()` 以字符串形式内联。
 * - 调用方可以把 data 直接传 `JSONObject`，本 formatter 会原样拼到字符串里。
 */
class JsonLogFormatter : LogFormatter {

    override fun format(entry: LoggerEvent): String {
        // The date is the time of formatting, not the event's timestamp; a new SimpleDateFormat is
        // built on each call because that class is not thread-safe.
        val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())

        val sb = StringBuilder(256)

        sb.append('{')
        sb.append("\"date\":\"${dateTime}\",")
        // The level is written as a quoted label, not as its raw value.
        sb.append("\"level\":\"${LogLevelNames.instance.label(entry.level)}\",")
        sb.append("\"tag\":").append(toJsonValue(entry.tag))
        sb.append(',')
        sb.append("\"data\":").append(toJsonValue(entry.data))
        sb.append(',')
        sb.append("\"context\":{")
        sb.append("\"uniqueId\":").append(toJsonValue(entry.loggerContext.uniqueId)).append(',')
        sb.append("\"deviceModel\":").append(toJsonValue(entry.loggerContext.deviceModel)).append(',')
        sb.append("\"deviceBrand\":").append(toJsonValue(entry.loggerContext.deviceBrand)).append(',')
        sb.append("\"kernelVersion\":").append(toJsonValue(entry.loggerContext.kernelVersion)).append(',')
        sb.append("\"networkStatus\":").append(toJsonValue(entry.loggerContext.networkStatus)).append(',')
        sb.append("\"businessId\":").append(toJsonValue(entry.loggerContext.businessId)).append(',')
        sb.append("\"appPlatform\":").append(toJsonValue(entry.loggerContext.appPlatform)).append(',')
        // From here on a null field is written as an empty string, while the context fields above
        // are written as JSON null.
        sb.append("\"osVersion\":").append(toJsonValue(entry.loggerContext.osVersion ?: "")).append(',')
        sb.append("\"appName\":").append(toJsonValue(entry.loggerContext.appName ?: "")).append(',')
        sb.append("\"appVersionName\":").append(toJsonValue(entry.loggerContext.appVersionName ?: "")).append(',')
        sb.append("\"appVersionCode\":").append(toJsonValue(entry.loggerContext.appVersionCode ?: "")).append(',')
        sb.append("\"h5VersionName\":").append(toJsonValue(entry.loggerContext.h5VersionName ?: "")).append(',')
        sb.append("\"h5VersionCode\":").append(toJsonValue(entry.loggerContext.h5VersionCode ?: ""))
        sb.append('}')
        sb.append(',')
        // Each event value goes through toJsonValue, so a null field prints as null and extras may
        // be a map, a list or a JSONObject.
        sb.append("\"event\":{")
            .append("\"bizNode\":").append(toJsonValue(entry.loggerEventData.bizNode)).append(',')
            .append("\"logicNode\":").append(toJsonValue(entry.loggerEventData.logicNode)).append(',')
            .append("\"userId\":").append(toJsonValue(entry.loggerEventData.userId)).append(',')
            .append("\"deviceId\":").append(toJsonValue(entry.loggerEventData.deviceId)).append(',')
            .append("\"sessionId\":").append(toJsonValue(entry.loggerEventData.sessionId)).append(',')
            .append("\"timestamp\":").append(toJsonValue(entry.loggerEventData.timestamp)).append(',')
            .append("\"extra\":").append(toJsonValue(entry.loggerEventData.extras))
            .append('}')
        sb.append('}')

        return sb.toString()

    }

    /** 递归把任意对象编码成 JSON 。*/
    private fun toJsonValue(value: Any?): String = when (value) {
        // A String is quoted and escaped, while Map and Iterable recurse; with the default
        // joinToString separator, listOf(1, "x") becomes [1, "x"] and mapOf("a" to null) becomes
        // {"a":null}. Map keys are turned into strings, so a null key becomes "null".
        null -> "null"
        is Number, is Boolean -> value.toString()
        is String -> "\"${escapeJson(value)}\""
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") { (k, v) ->
            "\"${escapeJson(k.toString())}\":${toJsonValue(v)}"
        }
        is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]") { toJsonValue(it) }
        is JSONObject -> value.toString()
        else -> "\"${escapeJson(value.toString())}\""
    }

    /** 最小转义：处理反斜杠、引号及控制字符。*/
    private fun escapeJson(s: String): String {
        // The extra 16 is a capacity guess; each escape adds one character, a \u escape five.
        val out = StringBuilder(s.length + 16)
        for (c in s) {
            when (c) {
                '\\' -> out.append("\\\\")
                '"' -> out.append("\\\"")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                in '\u0000'..'\u001F' -> out.append("\\u%04x".format(c.code))
                else -> out.append(c)
            }
        }
        return out.toString()
    }
}
