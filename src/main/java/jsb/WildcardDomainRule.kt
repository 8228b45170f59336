/*
 * Matches only subdomains: the suffix "b.com" matches "a.b.com" but not "b.com".
 */
package jsb

data class WildcardDomainRule(
    val suffix: String,
    val level: String,
) {
    fun matchesHost(host: String): Boolean = host.endsWith(".$suffix")
}
