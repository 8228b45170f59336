package lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.quatetec.common.log.AppLog
import pushnotifications.SkyRedPacketReminder

/**
 * Watches the whole process (ProcessLifecycleOwner): logs when the app comes to the foreground
 * and goes to the background; while it is in front, SkyRedPacketReminder keeps reminders away.
 */
class AppLifecycleObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        AppLog.info("AppLifecycleObserver", "app foreground")
        SkyRedPacketReminder.start()
    }

    override fun onStop(owner: LifecycleOwner) {
        AppLog.info("AppLifecycleObserver", "app background")
        SkyRedPacketReminder.stop()
    }
}
