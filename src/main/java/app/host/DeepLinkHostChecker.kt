/*
 * Decides whether a deep link is accepted by checking its host against a fixed domain set and the
 * app's "appHost" manifest meta-data, and its scheme against a fixed name set. The checks
 * short-circuit in that order, so meta-data is read only when the host is not in the fixed set.
 */
package app.host

import android.content.Context
import android.content.pm.PackageManager

object DeepLinkHostChecker {
    private val allowedDomains: Set<String> = setOf(
        "shop-id.example",
        "shop-co-in.example", "shop-ind-in.example", "shopapp-ind-in.example",
        "shop-co-id.example", "shopapp-co-id.example",
        "shop-com-my.example", "shopapp-com-my.example", "shop-my.example",
        "shop-com-sg.example", "shop-sg.example",
        "shop-biz-vn.example", "shopapp-biz-vn.example", "shop-com-vn.example", "shopapp-com-vn.example", "shop-vn.example", "shopapp-vn.example",
        "shop-ph.example", "shopapp-ph.example", "shop-com-ph.example", "shopapp-com-ph.example",
        "shopapp-link.example",
        "shopmobile.example",
        "shop-h5-id.shopmobile.example",
        "shopapp-id.example"
    )

    private val allowedBrandNames: Set<String> = setOf(
        "shopapp",
        "shop",
        "shopmobile"
    )

    private fun matchesAppHost(
        context: Context,
        host: String?
    ): Boolean {
        // A null, empty or whitespace-only host never matches the meta-data.
        if (host.isNullOrBlank()) return false
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // The value is split on runs of characters other than letters, digits, dot, underscore
            // and hyphen. For example, "a.example, b.example" gives two tokens, and each is
            // compared exactly with host.
            info.metaData?.get("appHost")?.toString()
                ?.split(Regex("[^A-Za-z0-9._-]+"))
                ?.any { it.isNotEmpty() && it == host } == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Passes if host is listed or in meta-data, or if scheme is a brand name whatever host is.
     * All comparisons are exact and case-sensitive.
     */
    fun isAllowedHost(
        context: Context,
        host: String?,
        scheme: String?
    ) = host in allowedDomains || matchesAppHost(context, host) || scheme in allowedBrandNames
}
