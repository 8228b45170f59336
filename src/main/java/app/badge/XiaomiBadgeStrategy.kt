/*
 * Shows the badge count through a single notification that carries the number, and clears the
 * badge by cancelling that notification. Both paths use notification id 1, so each new count
 * replaces the previous notification and a clear removes it.
 */
package app.badge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.quatetec.common.log.AppLog

internal object XiaomiBadgeStrategy : BadgeStrategy {
    override fun setBadge(context: Context, request: BadgeRequest): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A count of zero or less clears the badge instead of posting a notification.
        if (request.number <= 0) {
            notificationManager.cancel(1)
            AppLog.instance.info("XiaomiBadgeStrategy", "Xiaomi badge clear: cancelled badge_channel notification")
            return true
        }

        // Xiaomi 的角标一般依赖通知行为：有通知时显示角标，无通知时不显示。
        // 这里发一条通知并带上 number。

        val channelId = "badge_channel"
        val channel = NotificationChannel(
            channelId,
            "Badge Count",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            setDescription("Channel for badge count")
        }
        // The channel is created on every call so that it exists before notify posts to it.
        notificationManager.createNotificationChannel(channel)

        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(request.title)
            .setContentText(request.message)
            .setNumber(request.number)
            .build()

        notificationManager.notify(1, notification)

        return true
    }

    override fun matchesManufacturer(manufacturer: String): Boolean =
        manufacturer.contains("xiaomi") || manufacturer.contains("redmi")
}
