package lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.quatetec.common.log.AppLog

/**
 * Watches the whole process (ProcessLifecycleOwner): logs when the app comes to the foreground
 * and goes to the background.
 */
class AppLifecycleObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        AppLog.info("AppLifecycleObserver", "app foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        AppLog.info("AppLifecycleObserver", "app background")
    }
}
