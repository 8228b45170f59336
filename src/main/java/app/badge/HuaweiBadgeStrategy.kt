/*
 * Sets the launcher badge on manufacturers whose name contains huawei or honor by calling the
 * launcher's badge content provider with the package, the launcher activity class and the count.
 */
package app.badge

import android.content.Context
import android.net.Uri
import android.os.Bundle

internal object HuaweiBadgeStrategy : BadgeStrategy {
    override fun setBadge(context: Context, request: BadgeRequest): Boolean {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val componentName = launchIntent?.component

        val extra = Bundle().apply {
            putString("package", context.packageName)
            // The class name is empty when the package has no launch activity.
            putString("class", componentName?.className.orEmpty())
            putInt("badgenumber", request.number)
        }

        context.contentResolver.call(
            Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
            "change_badge",
            null,
            extra
        )

        // Returns true whatever the provider call returns; any exception it throws reaches the
        // runCatching in BadgeManager.
        return true
    }

    override fun matchesManufacturer(manufacturer: String): Boolean =
        manufacturer.contains("huawei") || manufacturer.contains("honor")
}
