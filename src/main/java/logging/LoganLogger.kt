/*
 * Logger backed by Logan: entries go into Logan's local store, and logEvent uploads the stored
 * logs for a run of recent days. Construction initialises Logan with app-private cache and log
 * paths, a 10 MB file cap and the configured retention. With no running token, all dates go in one
 * call. With a token, the dates are sent one at a time, and the token is checked in
 * LogRetrieveTaskIdCache before each step and in each callback, so a superseded task stops and
 * sends no result.
 */
package logging

import app.logupload.LogUploadTask
import com.dianping.logan.Logan
import com.dianping.logan.LoganConfig
import com.quatetec.common.log.AppLog
import com.quatetec.common.log.LogRetrieveTaskIdCache
import com.quatetec.common.log.LogRetrieveTaskIdCache.RunningTaskToken
import com.quatetec.common.log.LoggerConfig
import com.quatetec.common.log.UploadReportTracker
import com.quatetec.common.utils.AppContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class LoganLogger internal constructor(config: LoggerConfig) : AbstractLogger(config) {

    private val TAG = "LoganAdapter"

    init {
        val cachePath = AppContext.instance.filesDir.absolutePath
        // The log directory is a logan_logs subfolder of the same files directory that serves as
        // the cache path.
        val logDir = AppContext.instance.filesDir?.absolutePath + File.separator + "logan_logs"
        Logan.init(
            LoganConfig.Builder()
                .setCachePath(cachePath)
                .setPath(logDir)
                .setEncryptKey16("0123456789012345".toByteArray(Charsets.UTF_8))
                .setEncryptIV16("0123456789012345".toByteArray(Charsets.UTF_8))
                .setMaxFile(10 * 1024 * 1024L)
                .setDay(config.retentionPolicy.toLong())
                .build()
        )
    }

    /**
     * 返回从 todayMillis 当天起往前共 appenderCount 天的日期（yyyy-MM-dd），包含当天
     */
    private fun getRecentDates(todayMillis: Long, appenderCount: Int): Array<String> {
        // Walks back from todayMillis one calendar day per step, newest first: a count of 3 gives
        // today, yesterday and the day before. The format uses the default time zone and locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val dates = mutableListOf<String>()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = todayMillis
        for (i in 0 until appenderCount) {
            val dateStr = sdf.format(calendar.time)
            dates.add(dateStr)
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        return dates.toTypedArray()
    }

    /**
     * 日志上报结果
     *
     * @param bizTag 业务标签
     * @param taskId 日志上报任务Id
     * @param appenderCount 日志回捞天数
     * @param runningToken 当前运行任务令牌，失效时不上报
     * @param status 请求状态,分为success和failure
     * @param message 请求失败原因
     */
    private fun reportResult(
        bizTag: String?,
        taskId: String?,
        appenderCount: Int,
        runningToken: RunningTaskToken,
        status: String,
        message: String? = null,
    ) {
        // Results are dropped once the token is inactive, so a cancelled or replaced task reports
        // nothing.
        if (!LogRetrieveTaskIdCache.instance.isActive(runningToken)) return
        UploadReportTracker.instance.reportUploadResult(bizTag, taskId, appenderCount, status, message)
    }

    private fun uploadDates(
        dates: Array<String>,
        index: Int,
        taskId: String?,
        runningToken: RunningTaskToken,
        bizTag: String?,
        appenderCount: Int,
    ) {
        val taskIdCache = LogRetrieveTaskIdCache.instance
        // Checked before each date, so a task that is replaced mid-upload stops at its next step.
        if (!taskIdCache.isActive(runningToken)) {
            AppLog.instance.info(TAG, "stop stale serial upload taskId:$taskId")
            return
        }
        // An index past the end means every date has uploaded. The report is sent before finish
        // because reportResult requires the token to still be active.
        if (index >= dates.size) {
            taskIdCache.markUploadSuccess(taskId)
            reportResult(bizTag, taskId, appenderCount, runningToken, "success")
            taskIdCache.finish(runningToken)
            return
        }
        val date = dates[index]
        // Each date is sent alone, and the callback recurses with index + 1 only on success, so
        // uploads are strictly serial.
        Logan.s(
            arrayOf(date),
            LogUploadTask(
                uploadHost = config.uploadUrl,
                taskId = taskId,
                runningToken = runningToken,
                bizTag = bizTag,
                appenderCount = appenderCount,
                false,
                false,
            ) { succ, errMsg ->
                if (!taskIdCache.isActive(runningToken)) {
                    AppLog.instance.info(TAG, "ignore stale serial upload result taskId:$taskId date:$date")
                    return@LogUploadTask
                }
                // The first failed date reports failure with errMsg or "upload-failed", finishes
                // the token and skips the remaining dates.
                if (!succ) {
                    reportResult(bizTag, taskId, appenderCount, runningToken, "failure", errMsg ?: "upload-failed")
                    taskIdCache.finish(runningToken)
                    return@LogUploadTask
                }
                uploadDates(dates, index + 1, taskId, runningToken, bizTag, appenderCount)
            },
        )
    }

    override fun logEvent(
        retentionDays: Int?,
        nowMs: Long,
        taskId: String?,
        runningToken: RunningTaskToken?,
        bizTag: String?,
    ) {
        // A negative nowMs means the current time is used.
        val todayMillis = if (nowMs < 0) System.currentTimeMillis() else nowMs
        val appenderCount = retentionDays ?: config.retentionPolicy
        // 回捞天数 仅支持7天以内的区间
        val fixedCount = if (appenderCount > 7) 7 else appenderCount
        // Clamps the day count to 1 through 7: retentionDays 10 gives 7, 0 gives 1, and null falls
        // back to config.retentionPolicy before clamping.
        val validCount = if (fixedCount < 1) 1 else fixedCount
        val recentDates = getRecentDates(todayMillis, validCount)

        if (runningToken == null) {
            // 无 token：一次性上传全部日期
            Logan.s(
                recentDates,
                LogUploadTask(
                    uploadHost = config.uploadUrl,
                    taskId = taskId,
                    runningToken = null,
                    bizTag = bizTag,
                    appenderCount = validCount,
                ),
            )
            return
        }

        val taskIdCache = LogRetrieveTaskIdCache.instance
        // A token that is already inactive is finished without uploading anything.
        if (!taskIdCache.isActive(runningToken)) {
            taskIdCache.finish(runningToken)
            return
        }
        // 按日期串行上传，上一个日期成功后再上传下一个。
        uploadDates(recentDates, 0, taskId, runningToken, bizTag, validCount)
    }

    public override fun write(entry: String) {
        // Every entry is written with Logan type 1, whatever its log level.
        Logan.w(entry, 1)
    }
}
