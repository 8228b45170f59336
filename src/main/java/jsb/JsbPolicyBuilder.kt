/*
 * Builds the JSB permission policy from a fixed map of sensitive plugin methods and domain rules
 * from three sources: the provider's builtin origins, the provider's level-keyed rules, and, when
 * a Context is given, Capacitor's allowNavigation list. Each source is turned into
 * RemoteDomainRules, and the exact rules are merged into one host-to-level map in which a later
 * source overrides an earlier one for the same host. buildDefaultPolicy needs no Context and skips
 * allowNavigation. buildPolicy adds allowNavigation and orders wildcard rules so that longer
 * suffixes come first.
 */
package jsb

import android.content.Context
import com.getcapacitor.CapConfig
import com.quatetec.common.log.AppLog
import java.net.URI
import java.util.Locale

object JsbPolicyBuilder {
    val instance get() = this

    /**
     * Keys are plugin names and values are the method names of that plugin that count as
     * sensitive; the same method name can appear under several plugins, such as checkPermissions.
     */
    private val defaultPermissions: Map<String, Set<String>> = mapOf(
        "AppInfo" to setOf(
            "exitApp",
            "shareToApp",
        ),
        "Logger" to setOf(
            "retrieveLog",
        ),
        "Storage" to setOf(
            "get",
            "set",
            "getBoolean",
            "setBoolean",
            "remove",
            "clear",
            "register",
            "unRegister",
            "postNotifyListener",
        ),
        "AppGallery" to setOf(
            "captureScreenImageToAlbum",
            "saveImage",
        ),
        "AppPermission" to setOf(
            "openApplicationSettings",
            "openNotificationSettingPage",
            "requestPermissionForList",
            "checkPermissionForList",
        ),
        "Appsflyer" to setOf(
            "setCustomerUserId",
            "getAppsFlyerUID",
        ),
        "AppWebView" to setOf(
            "getPageData",
            "clearPageDataByKey",
            "clearPageData",
        ),
        "CapacitorUpdater" to setOf(
            "notifyAppReady",
            "requestCheckUpdate",
            "setCustomId",
        ),
        "Device" to setOf(
            "getDeviceInfoAsync",
            "getDeviceInfo",
            "getStdID",
            "getCacheStdID",
            "getNTESCSToken",
        ),
        "Analytics" to setOf(
            "setUserProperty",
            "setCrashlyticsEnabled",
        ),
        "PushNotifications" to setOf(
            "checkPermissions",
            "requestPermissions",
            "getToken",
            "register",
            "unregister",
            "getDeliveredNotifications",
            "removeDeliveredNotifications",
            "removeAllDeliveredNotifications",
            "createChannel",
            "deleteChannel",
            "listChannels",
        ),
        "Geolocation" to setOf(
            "checkPermissions",
            "requestPermissions",
            "getCurrentPosition",
            "watchPosition",
            "clearWatch",
        ),
        "ScanCode" to setOf(
            "openScan",
            "checkPermissions",
            "requestPermissions",
        ),
    )

    private fun buildBaseRules(): RemoteDomainRules {
        val hosts = JsbPolicyProvider.builtinOrigins
            .mapNotNull { origin ->
                runCatching { URI(origin).host?.lowercase(Locale.US) }.getOrNull()
            }
        return RemoteDomainRules(
            hosts.map { ExactDomainRule(it, "SENSITIVE") }
        )
    }

    private fun remoteRules(): RemoteDomainRules {
        return JsbDomainRulesParser.buildRules(JsbPolicyProvider.rulesByLevel)
    }

    private fun normalizeDomain(domain: String?): String? {
        if (domain.isNullOrBlank()) return null
        val normalized = domain.trim()
        val lower = normalized.lowercase(Locale.US)
        val stripped = lower
            .removePrefix("https://")
            .removePrefix("http://")
        // Wildcard entries are not valid URI hosts, so they are cut at the first slash and never
        // parsed.
        if (stripped.startsWith("*.")) {
            return stripped.substringBefore('/')
        }
        if (normalized.startsWith("http://", ignoreCase = true) ||
            normalized.startsWith("https://", ignoreCase = true)
        ) {
            return runCatching { URI(normalized).host?.lowercase(Locale.US) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        }
        // A bare entry gets a scheme added so that URI can split off any port or path and return
        // only the host.
        return runCatching { URI("https://$normalized").host?.lowercase(Locale.US) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * A failure to load the Capacitor config, or a null allowNavigation, gives empty rules, so the
     * policy keeps working with only the builtin and remote domains.
     */
    private fun loadAllowNavigationRules(context: Context): RemoteDomainRules {
        val allowlist = runCatching {
            CapConfig.loadDefault(context).allowNavigation
        }.onFailure { error ->
            AppLog.info("JsbPolicyDefaults", "load allowNavigation failed: ${error.message}")
        }.getOrNull() ?: return RemoteDomainRules()

        val jsbExact = mutableListOf<ExactDomainRule>()
        val jsbWildcard = mutableListOf<WildcardDomainRule>()

        // Hosts and suffixes already present in the remote rules are skipped here, so the remote
        // level for them is never shadowed by the SENSITIVE compat level.
        val existing = remoteRules()
        val existingExact = existing.exactRules.mapTo(mutableSetOf()) { it.host }
        val existingWildcard = existing.wildcardRules.mapTo(mutableSetOf()) { it.suffix }

        allowlist.forEach { domain ->
            val host = normalizeDomain(domain) ?: return@forEach
            if (host.startsWith("*.")) {
                val suffix = host.removePrefix("*.")
                if (suffix !in existingWildcard) {
                    jsbWildcard += WildcardDomainRule(suffix, "SENSITIVE")
                }
            } else {
                if (host !in existingExact) {
                    jsbExact += ExactDomainRule(host, "SENSITIVE")
                }
            }
        }

        AppLog.warn(
            "JsbPolicyDefaults",
            "allowNavigation JSB compat exact=${jsbExact.size} wildcard=${jsbWildcard.size}",
        )
        // Duplicates inside allowNavigation are removed by host or suffix, and the first
        // occurrence is kept.
        return RemoteDomainRules(
            exactRules = jsbExact.distinctBy { it.host },
            wildcardRules = jsbWildcard.distinctBy { it.suffix },
        )
    }

    /**
     * Remote exact rules come after the base rules in the list, so associate lets a remote level
     * replace the base level for the same host.
     */
    fun buildDefaultPolicy(): JsbPolicy {
        val base = buildBaseRules()
        val remote = remoteRules()
        return JsbPolicy(
            sensitiveMethods = defaultPermissions,
            exactDomainLevels = (base.exactRules + remote.exactRules).associate { it.host to it.level },
            wildcardDomainLevels = remote.wildcardRules,
        )
    }

    fun buildPolicy(context: Context): JsbPolicy {
        val base = buildBaseRules()
        val remote = remoteRules()
        val allowNavigation = loadAllowNavigationRules(context)
        // Exact rules are merged in the order base, allowNavigation, remote, so the last source
        // wins. Wildcards are sorted by descending suffix length, so "a.b.com" (7 characters)
        // comes before "b.com" (5).
        return JsbPolicy(
            sensitiveMethods = defaultPermissions,
            exactDomainLevels = (base.exactRules + allowNavigation.exactRules + remote.exactRules).associate { it.host to it.level },
            wildcardDomainLevels = (allowNavigation.wildcardRules + remote.wildcardRules)
                .distinctBy { it.suffix }
                .sortedByDescending { it.suffix.length },
        )
    }
}
