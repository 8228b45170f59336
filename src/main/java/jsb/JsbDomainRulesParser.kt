/*
 * Turns remote JSON, or pattern lists already grouped by level, into domain rules with a SENSITIVE
 * or NON_SENSITIVE level. parse reads the two arrays from a JSON object and passes them to
 * buildRules. buildRules normalizes each pattern, drops invalid ones and discards patterns claimed
 * by both levels. It then splits the rest into exact hosts, wildcard suffixes and a NON_SENSITIVE
 * fallback for the bare "*". Problems are logged and skipped rather than thrown, so malformed
 * input simply yields fewer rules.
 */
package jsb

import com.quatetec.common.log.AppLog
import java.net.InetAddress
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程域名规则解析器。
 */
object JsbDomainRulesParser {
    /**
     * Accepts lowercase dotted hosts with at least two labels, each made of 1 to 63 letters,
     * digits or inner hyphens. "example" alone fails because a dot is required.
     */
    private val HOST_PATTERN = Regex(
        "^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+\$"
    )

    fun parse(json: String): RemoteDomainRules {
        val root = runCatching { JSONObject(json) }.getOrElse { error ->
            AppLog.info("JsbDomainRulesParser", "remote domain rules parse failed: ${error.message}")
            // Unparseable JSON is logged and answered with a default-constructed RemoteDomainRules
            // rather than an exception.
            return RemoteDomainRules()
        }
        return buildRules(
            mapOf(
                "SENSITIVE" to root.optJSONArray("SENSITIVE").toStringList(),
                "NON_SENSITIVE" to root.optJSONArray("NON_SENSITIVE").toStringList(),
            )
        )
    }

    fun buildRules(levelRules: Map<String, Collection<String>>): RemoteDomainRules {
        val merged = linkedMapOf<String, String>()
        val conflicts = linkedSetOf<String>()

        fun addLevelRules(patterns: Collection<String>?, level: String) {
            patterns.orEmpty().forEachIndexed { index, raw ->
                val pattern = normalizeHost(raw)
                if (pattern == null || !isValidPattern(pattern, level)) {
                    AppLog.info("JsbDomainRulesParser", "remote domain rule ignored level=$level index=$index")
                    return@forEachIndexed
                }
                val previous = merged[pattern]
                // A pattern already stored with the other level is recorded as a conflict. Because
                // SENSITIVE is processed first, a host listed under both levels lands in conflicts
                // and is removed from both by the filter below. Repeats within a single level are
                // harmless.
                if (previous != null && previous != level) {
                    AppLog.info("JsbDomainRulesParser", "remote domain rule conflict ignored pattern=$pattern")
                    conflicts += pattern
                    return@forEachIndexed
                }
                merged[pattern] = level
            }
        }

        addLevelRules(levelRules["SENSITIVE"], "SENSITIVE")
        addLevelRules(levelRules["NON_SENSITIVE"], "NON_SENSITIVE")

        val exactRules = mutableListOf<ExactDomainRule>()
        val wildcardRules = mutableListOf<WildcardDomainRule>()
        var fallbackLevel: String? = null
        merged
            .filterKeys { it !in conflicts }
            .forEach { (pattern, level) ->
                when {
                    // Only a NON_SENSITIVE "*" can reach this branch, since isValidPattern rejects
                    // "*" for any other level.
                    pattern == "*" && level == "NON_SENSITIVE" -> fallbackLevel = level
                    pattern.startsWith("*.") -> wildcardRules += WildcardDomainRule(pattern.removePrefix("*."), level)
                    pattern != "*" -> exactRules += ExactDomainRule(pattern, level)
                }
            }
        // Wildcards are ordered longest suffix first, so a first-match search prefers the most
        // specific rule.
        val rules = RemoteDomainRules(
            exactRules = exactRules,
            wildcardRules = wildcardRules.sortedWith(compareByDescending { it.suffix.length }),
            fallbackLevel = fallbackLevel,
        )
        AppLog.debug(
            "JsbDomainRulesParser",
            "remote domain rules parsed exact=${rules.exactRules.size} wildcard=${rules.wildcardRules.size} " +
                "fallback=${rules.fallbackLevel != null} conflict=${conflicts.size}",
        )
        return rules
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it, "") }
    }

    private fun normalizeHost(raw: String): String? {
        val value = raw.trim().lowercase(Locale.US)
        return value.takeIf { it.isNotBlank() }
    }

    private fun isValidPattern(pattern: String, level: String): Boolean {
        if (pattern.containsUrlSyntax()) return false
        if (pattern == "*") return level == "NON_SENSITIVE"
        if (pattern.startsWith("*.")) {
            val suffix = pattern.removePrefix("*.")
            // For "*.a.b", the suffix "a.b" must pass the host check itself. "*.com" fails because
            // the regex needs at least one dot in the suffix.
            return suffix.isResolvableHost() && suffix.count { it == '.' } >= 1 && suffix.substringAfterLast('.') != "*"
        }
        return pattern.isResolvableHost()
    }

    private fun String.isResolvableHost(): Boolean {
        if (this == "localhost") return false
        if (!HOST_PATTERN.matches(this)) return false
        // 解析失败时仍视为合法；解析结果与原文相同说明是 IP 字面量，不接受
        return runCatching { InetAddress.getByName(this) }.getOrNull()?.hostAddress != this
    }

    private fun String.containsUrlSyntax(): Boolean {
        // Any scheme, path, query, fragment or port separator disqualifies the pattern, so only
        // bare hosts are accepted.
        return listOf("://", "/", "?", "#", ":").any { contains(it) }
    }
}
