/*
 * Holds one URL together with the domain level resolved for it.
 */
package jsb

internal data class CachedDomain(val url: String, val level: String?)
