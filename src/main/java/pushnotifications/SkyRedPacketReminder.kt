/*
 * While active, removes posted notifications whose tag contains "PUSH_BADGE" and clears the app
 * badge. start marks the reminder active, cleans up once right away and schedules a second pass
 * 500 ms later on the main looper. stop clears the flag and cancels that pass.
 * PushNotificationsManager uses isActive and isSkyRedPacket to suppress the foreground
 * notification and to call clearReminders. active is volatile, so a write on one thread is seen by
 * reads on others.
 */
package pushnotifications

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.badge.BadgeManager
import com.quatetec.common.log.AppLog
import com.quatetec.common.utils.AppContext

object SkyRedPacketReminder {
    private const val TAG = "SkyRedPacketReminder"

    @Volatile
    private var active = false

    private val handler = Handler(Looper.getMainLooper())

    // Second removal pass shortly after start, only while still active
    private val removalTask = Runnable { removeIfActive() }

    fun start() {
        active = true
        // Removing the pending pass first means repeated start calls leave only one delayed pass
        // queued.
        handler.removeCallbacks(removalTask)
        removeReminderNotifications()
        handler.postDelayed(removalTask, 500L)
    }

    fun stop() {
        active = false
        handler.removeCallbacks(removalTask)
    }

    fun isActive(): Boolean = active

    fun isSkyRedPacket(data: Map<String, String?>): Boolean {
        // Exact match only, so a missing key or any other value gives false.
        return data["bizPushType"] == "SKY_RED_PACKET"
    }

    fun clearReminders() {
        removeReminderNotifications()
    }

    private fun removeIfActive() {
        if (active) {
            removeReminderNotifications()
        }
    }

    /**
     * Each failure is logged and swallowed, and one failed cancel does not stop the rest. The
     * badge is still cleared when enumeration fails, but nothing runs when no context is
     * available.
     */
    private fun removeReminderNotifications() {
        val context = runCatching { AppContext.context }
            .onFailure {
                AppLog.error(TAG, "Failed to get app context")
                AppLog.errorWithThrowable(TAG, it)
            }
            .getOrNull() ?: return

        runCatching {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val activeNotifications = notificationManager.activeNotifications
            AppLog.debug(TAG, "Active notification count=${activeNotifications.size}")
            activeNotifications.forEach { notification ->
                AppLog.debug(
                    TAG,
                    "Active notification id=${notification.id}, tag=${notification.tag}, channel=${notification.notification.channelId}, key=${notification.key}"
                )
            }
            val skyRedPacketNotifications = activeNotifications
                .filter { isBadgeTag(it.tag) }
            skyRedPacketNotifications.forEach { notification ->
                runCatching {
                    notificationManager.cancel(notification.tag, notification.id)
                }.onFailure {
                    AppLog.error(TAG, "Failed to remove SKY_RED_PACKET notification")
                    AppLog.errorWithThrowable(TAG, it)
                }
            }
        }.onFailure {
            AppLog.error(TAG, "Failed to enumerate SKY_RED_PACKET notifications")
            AppLog.errorWithThrowable(TAG, it)
        }

        if (!BadgeManager.clearBadge(context)) {
            AppLog.error(TAG, "Vendor badge clear request was not applied")
        }
    }

    fun isBadgeTag(tag: String?): Boolean {
        // A null tag gives false. The check is a substring match, so "X_PUSH_BADGE_1" matches.
        return tag?.contains("PUSH_BADGE") == true
    }
}
