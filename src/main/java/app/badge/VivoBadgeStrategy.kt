/*
 * Broadcasts the notification count to the launcher on vivo devices, with the package and the
 * launcher activity class. On newer platform versions it also adds a receiver flag that it looks
 * up by reflection.
 */
package app.badge

import android.content.Context
import android.content.Intent
import android.os.Build

internal object VivoBadgeStrategy : BadgeStrategy {
    override fun setBadge(context: Context, request: BadgeRequest): Boolean {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val className = launchIntent?.component?.className

        val intent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
            putExtra("packageName", context.packageName)
            putExtra("className", className)
            putExtra("notificationNum", request.number)
            // The check is strictly greater than O, so API 26 skips the flag and API 27 onward
            // adds it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                addFlags(getIncludeBackgroundFlag())
            }
        }
        context.sendBroadcast(intent)
        return true
    }

    override fun matchesManufacturer(manufacturer: String): Boolean =
        manufacturer.contains("vivo")

    // Hidden Intent flag read by reflection; 0 when unavailable.
    private fun getIncludeBackgroundFlag(): Int {
        return try {
            // The field is static, so getInt takes a null receiver; any lookup or access failure
            // yields 0, and adding flag 0 changes nothing.
            Intent::class.java.getField("FLAG_RECEIVER_INCLUDE_BACKGROUND").getInt(null)
        } catch (_: Throwable) {
            0
        }
    }
}
