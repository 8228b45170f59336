/*
 * Holds the current JSB policy and domain rules in atomic references that can be replaced at
 * runtime. init stores the application context and applies any rules JSON saved in preferences.
 * saveRemoteRules persists new JSON and reapplies it. Each apply parses the JSON into domain rules
 * and merges it into a base policy built from the context when one is set. isAllowed checks a page
 * URI against the fixed default rules and the current remote rules.
 */
package jsb

import android.content.Context
import android.net.Uri
import com.quatetec.common.log.AppLog
import com.quatetec.common.utils.WebViewSettings
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the JSB permission policy and the domain rules that decide which pages may use the bridge.
 */
object JsbPolicyProvider {
    val instance get() = this

    /**
     * Every origin here is turned into an exact SENSITIVE host rule by JsbPolicyBuilder.
     */
    val builtinOrigins: Set<String> = setOf(
        "https://app.example",
        "https://web.example",
    )

    /**
     * Both levels start with empty sets, so the rules built from them and the origins derived from
     * them add nothing beyond the builtins.
     */
    val rulesByLevel: Map<String, Set<String>> = mapOf(
        "SENSITIVE" to emptySet(),
        "NON_SENSITIVE" to emptySet(),
    )

    private var appContext: Context? = null

    private val defaultRules = JsbDomainRulesParser.buildRules(rulesByLevel)
    private val allowedOrigins: Set<String> = builtinOrigins + rulesByLevel.values
        .flatten()
        .mapNotNull { rule -> toOrigin(rule) }
    /**
     * Holds the default policy until applyRemoteRules first runs.
     */
    private val policyRef = AtomicReference(JsbPolicy.defaultPolicy())
    private val rulesRef = AtomicReference(RemoteDomainRules())

    private fun readRemotePolicyJson(context: Context): String? {
        return WebViewSettings.openPrefs("qpon_bridge_permission_policy").getString("remote_domain_rules", null)
    }

    private fun toOrigin(rule: String): String? {
        return when {
            rule == "*" -> null
            rule.startsWith("*.") -> "https://$rule"
            else -> "https://$rule"
        }
    }

    private fun toOriginSet(rules: RemoteDomainRules): Set<String> {
        return (rules.exactRules.map { "https://${it.host}" } +
            rules.wildcardRules.map { "https://*.${it.suffix}" }).toSet()
    }

    /**
     * Builds allowed origins, including hosts from the stored remote rules.
     */
    fun getAllowedOrigins(context: Context): Set<String> {
        // The stored JSON is read on every call, so rules saved after init show up here too;
        // missing or blank JSON adds nothing.
        val remote = readRemotePolicyJson(context)?.takeIf { it.isNotBlank() }
            ?.let(JsbDomainRulesParser::parse)
            ?: RemoteDomainRules()
        return allowedOrigins + toOriginSet(remote)
    }

    val policy: JsbPolicy
        get() = policyRef.get()

    val rules: RemoteDomainRules
        get() = rulesRef.get()

    /**
     * The context must be stored before applyRemoteRules runs, because that call builds its base
     * policy from appContext.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        val remoteJson = readRemotePolicyJson(context)
        AppLog.warn("JsbPolicyProvider", "init remote domain rules exists=${!remoteJson.isNullOrBlank()}")
        applyRemoteRules(remoteJson)
    }

    fun isAllowed(uri: Uri?): Boolean {
        if (uri == null) return false
        // A null URI is always rejected.
        return UrlRuleMatcher.matches(uri.scheme, uri.host, defaultRules, rules)
    }

    /**
     * Persists the domain rules JSON and applies it.
     */
    fun saveRemoteRules(json: String) {
        // Blank JSON is neither stored nor applied, so the rules already in place stay active.
        if (json.isBlank()) {
            AppLog.info("JsbPolicyProvider", "remote domain rules ignored: blank json string")
            return
        }
        // The JSON is persisted before it is applied, so the next init reads the same rules.
        val editor = WebViewSettings.openPrefs("qpon_bridge_permission_policy").edit()
        editor.putString("remote_domain_rules", json)
        editor.apply()
        AppLog.warn("JsbPolicyProvider", "remote domain rules saved")
        applyRemoteRules(json)
    }

    fun applyRemoteRules(remoteJson: String?) {
        // The rules reference is replaced before the policy reference, and blank or null JSON
        // resets it to empty rules.
        val parsedRules = if (remoteJson.isNullOrBlank()) RemoteDomainRules() else JsbDomainRulesParser.parse(remoteJson)
        rulesRef.set(parsedRules)

        val context = appContext
        // Before init has set a context, the merge starts from JsbPolicy.defaultPolicy.
        val base = context?.let { JsbPolicy.fromContext(it) } ?: JsbPolicy.defaultPolicy()
        val merged = if (remoteJson.isNullOrBlank()) {
            AppLog.warn("JsbPolicyProvider", "use default JSB permission policy")
            base
        } else {
            AppLog.warn("JsbPolicyProvider", "merge remote JSB domain rules")
            base.merge(remoteJson)
        }

        policyRef.set(merged)
    }
}
