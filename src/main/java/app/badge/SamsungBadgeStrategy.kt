/*
 * Broadcasts the badge count, with the package and the launcher activity class, when the
 * manufacturer name contains samsung.
 */
package app.badge

import android.content.Context
import android.content.Intent

internal object SamsungBadgeStrategy : BadgeStrategy {
    override fun setBadge(context: Context, request: BadgeRequest): Boolean {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val className = launchIntent?.component?.className

        val broadcast = Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
            putExtra("badge_count", request.number)
            putExtra("badge_count_package_name", context.packageName)
            // This is null when the package has no launch activity, and the extra is still added
            // as null.
            putExtra("badge_count_class_name", className)
        }
        context.sendBroadcast(broadcast)
        // Returns true once the broadcast is sent, since no receiver confirms it.
        return true
    }

    override fun matchesManufacturer(manufacturer: String): Boolean =
        manufacturer.contains("samsung")
}
