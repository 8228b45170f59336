/*
 * Logger that sends formatted entries to the Android debug log and keeps nothing on disk, so
 * logEvent has nothing to upload and only closes the task.
 */
package logging

import android.util.Log
import com.quatetec.common.log.LogRetrieveTaskIdCache
import com.quatetec.common.log.LogRetrieveTaskIdCache.RunningTaskToken
import com.quatetec.common.log.LoggerConfig

class ConsoleLogger internal constructor(config: LoggerConfig) : AbstractLogger(config) {

    private val TAG = "ConsoleAdapter"
    public override fun write(entry: String) {
        Log.d(TAG, entry)
    }

    override fun logEvent(
        retentionDays: Int?,
        nowMs: Long,
        taskId: String?,
        runningToken: RunningTaskToken?,
        bizTag: String?,
    ) {
        // Still finishes the given token in the shared task cache, as LoganLogger does when its
        // upload ends.
        if (runningToken != null) {
            LogRetrieveTaskIdCache.instance.finish(runningToken)
        }
    }

}
