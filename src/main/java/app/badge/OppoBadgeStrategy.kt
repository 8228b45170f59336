/*
 * Sets the badge on oppo, realme and oneplus devices by passing the count to a badge content
 * provider method.
 */
package app.badge

import android.content.Context
import android.net.Uri
import android.os.Bundle

internal object OppoBadgeStrategy : BadgeStrategy {
    override fun setBadge(context: Context, request: BadgeRequest): Boolean {
        val extra = Bundle().apply {
            putInt("app_badge_count", request.number)
        }
        context.contentResolver.call(
            Uri.parse("content://com.android.badge/badge"),
            "setAppBadgeCount",
            null,
            extra
        )
        // The provider's result is ignored, so true only means that no exception was thrown.
        return true
    }

    override fun matchesManufacturer(manufacturer: String): Boolean =
        manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus")
}
