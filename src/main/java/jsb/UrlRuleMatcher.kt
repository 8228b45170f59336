/*
 * Reports whether an HTTPS host, lowercased, matches any of the given remote rule sets; any other
 * scheme or a null host gives false.
 */
package jsb

import java.util.Locale

/**
 * URL 命中远程域名规则。
 *
 * 该入口只接收 HTTPS 地址，不内置本地页面或开发地址放行。
 */
object UrlRuleMatcher {
    fun matches(scheme: String?, host: String?, vararg ruleSets: RemoteDomainRules): Boolean {
        if (scheme != "https") return false
        val normalizedHost = host?.lowercase(Locale.US) ?: return false
        return ruleSets.any { it.matchesHost(normalizedHost) }
    }
}
