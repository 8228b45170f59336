/*
 * Decides whether a plugin method may run on the current page. It combines a per-plugin set of
 * sensitive methods with a domain level looked up for the page URL. Only sensitive methods need
 * the lookup, and they pass only when the host resolves to SENSITIVE. merge layers parsed remote
 * rules over this policy and returns a new copy. The last resolved URL and its level are cached in
 * a volatile field, so the same URL is not parsed again.
 */
package jsb

import android.content.Context
import java.net.URI
import java.util.Locale

/**
 * JSB 白名单策略读模型。
 *
 * 策略统一管理域名白名单和敏感 API 两个维度，并结合当前页面二次校验。
 *
 * @property sensitiveMethods 敏感能力白名单，以 pluginId 为外层 key，value 为可开放的 method 名集合。
 * @property exactDomainLevels 精确域名分级。
 * @property wildcardDomainLevels 通配域名分级。
 * @property fallbackDomainLevel 未命中具体规则时的默认分级。
 */
data class JsbPolicy(
    val sensitiveMethods: Map<String, Set<String>>,
    val exactDomainLevels: Map<String, String>,
    val wildcardDomainLevels: List<WildcardDomainRule>,
    val fallbackDomainLevel: String? = null,
) {
    /**
     * The cache holds a single entry, so alternating between two URLs recomputes the level each
     * time.
     */
    @Volatile
    private var cachedDomain: CachedDomain? = null

    /**
     * 判定 (pluginId, methodName, url) 是否允许调用。
     *
     * @param pluginId   Capacitor 插件 id。
     * @param methodName 插件方法名。
     * @param url        当前页面 URL，由 [JsbGuard] 提供。
     *
     * @return null 表示允许；否则返回具体拒绝原因。
     */
    fun check(pluginId: String, methodName: String, url: String?): JsbDeny? {
        val isSensitiveMethod = sensitiveMethods[pluginId]?.contains(methodName) == true
        // Methods not listed for the plugin are allowed without looking at the URL at all.
        if (!isSensitiveMethod) return null

        // A null level is reported separately from a NON_SENSITIVE match. It arises from a blank
        // URL, an unparseable URI, a missing host, or no matching rule with no fallback.
        return when (resolveDomainLevel(url)) {
            null -> JsbDeny("JSB_DOMAIN_DENIED", "Current domain is not declared")
            "SENSITIVE" -> null
            else -> JsbDeny("JSB_DOMAIN_DENIED", "Sensitive method requires sensitive domain")
        }
    }

    fun merge(json: String): JsbPolicy {
        val remote = JsbDomainRulesParser.parse(json)
        if (remote.isEmpty) return this

        val mergedExact = exactDomainLevels.toMutableMap()
        val mergedWildcard = wildcardDomainLevels.toMutableList()
        var mergedFallback: String? = fallbackDomainLevel

        // Remote exact levels overwrite local ones for the same host, and a remote wildcard
        // replaces any local one with the same suffix. A remote fallback is used only when no
        // local fallback exists.
        remote.exactRules.forEach { rule ->
            mergedExact[rule.host] = rule.level
        }
        remote.wildcardRules.forEach { rule ->
            mergedWildcard.removeAll { it.suffix == rule.suffix }
            mergedWildcard += rule
        }
        if (remote.fallbackLevel != null && mergedFallback == null) {
            mergedFallback = remote.fallbackLevel
        }

        return copy(
            exactDomainLevels = mergedExact.toMap(),
            wildcardDomainLevels = mergedWildcard.sortedWith(compareByDescending { it.suffix.length }),
            fallbackDomainLevel = mergedFallback,
        )
    }

    private fun resolveDomainLevel(url: String?): String? {
        if (url.isNullOrBlank()) return null
        cachedDomain?.takeIf { it.url == url }?.let { return it.level }

        val uri = runCatching { URI(url) }.getOrNull() ?: return cacheDomain(url, null)
        if (uri.host?.equals("localhost", ignoreCase = true) == true &&
            (uri.scheme.equals("capacitor", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))
        ) {
            return cacheDomain(url, "SENSITIVE")
        }

        val host = uri.host?.lowercase(Locale.US) ?: return cacheDomain(url, null)
        exactDomainLevels[host]?.let { return cacheDomain(url, it) }
        wildcardDomainLevels.firstOrNull { it.matchesHost(host) }?.let { return cacheDomain(url, it.level) }
        return cacheDomain(url, fallbackDomainLevel)
    }

    private fun cacheDomain(url: String, level: String?): String? {
        cachedDomain = CachedDomain(url, level)
        return level
    }

    companion object {
        fun defaultPolicy(): JsbPolicy = JsbPolicyBuilder.instance.buildDefaultPolicy()

        fun fromContext(context: Context): JsbPolicy =
            JsbPolicyBuilder.instance.buildPolicy(context)
    }
}
