/*
 * Groups exact-host and wildcard-suffix rules with an optional fallback level.
 */
package jsb

data class RemoteDomainRules(
    val exactRules: List<ExactDomainRule> = emptyList(),
    val wildcardRules: List<WildcardDomainRule> = emptyList(),
    val fallbackLevel: String? = null,
) {
    fun matchesHost(host: String): Boolean {
        return exactRules.any { it.host == host } || wildcardRules.any { it.matchesHost(host) }
    }

    /**
     * A rules object with only a fallback level set is not empty.
     */
    val isEmpty: Boolean
        get() = exactRules.isEmpty() && wildcardRules.isEmpty() && fallbackLevel == null
}
