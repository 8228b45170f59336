/*
 * Uploads the log file handed to sendLog and first copies it under a task-specific name when that
 * name differs. sendLog starts the upload through NetworkManager.uploadLargeFile with success and
 * failure callbacks. It then registers the returned call as the cancel action of the running
 * token. Each outcome, including skips and early errors, ends in finish, which acts only once, can
 * release the token and invokes onComplete. report sends results only when reporting is enabled
 * and the token, if any, is still active.
 */
package app.logupload

import com.dianping.logan.SendLogRunnable
import com.quatetec.common.log.AppLog
import com.quatetec.common.log.LogRetrieveTaskIdCache
import com.quatetec.common.log.UploadReportTracker
import com.quatetec.common.network.NetworkManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.ResponseBody

/**
 * 上传日志任务（上传logan日志文件）
 */
class LogUploadTask(
    private val uploadHost: String,
    private val taskId: String? = null,
    private val runningToken: LogRetrieveTaskIdCache.RunningTaskToken? = null,
    private val bizTag: String? = null,
    private val appenderCount: Int? = null,
    private val reportEnabled: Boolean = true,
    private val releaseTokenOnFinish: Boolean = true,
    private val onComplete: ((Boolean, String?) -> Unit)? = null
) : SendLogRunnable() {

    private val logTag = "LoganSendLogRunnable"
    /**
     * Set by the first finish call; every later call returns without effect.
     */
    private val finished = AtomicBoolean(false)

    /**
     * 绑定的取消执行
     */
    private fun bindCancellation(call: Call?) {
        // A null call means no upload was started, so the task ends at once as a failure.
        if (call == null) {
            finish(false, "upload-call-not-created")
            return
        }
        runningToken?.let {
            LogRetrieveTaskIdCache.instance.setCancelAction(it) {
                cancelCall(call)
            }
        } ?: run {
            AppLog.instance.debug(logTag, "sendLog upload call created without running token")
        }
    }

    /**
     * 取消执行
     */
    private fun cancelCall(call: Call) {
        call.cancel()
    }

    /**
     * 准备上传用的文件：上传文件名与原文件名不同时，复制一份到同目录下。
     */
    private fun prepareUploadFile(file: File): File {
        // Example: taskId " t1 " and file log1 give t1_log1.copy, so a copy is made; with no
        // taskId, file .log keeps its name and is uploaded in place.
        val uploadFileName = buildUploadName(file)
        if (uploadFileName == file.name) {
            return file
        }
        val copiedFile = File(file.parentFile, uploadFileName)
        // Overwrite replaces any copy already at the same path.
        file.copyTo(copiedFile, overwrite = true)
        return copiedFile
    }

    /**
     * 生成上传文件名：有 taskId 时以其作为前缀。
     */
    private fun buildUploadName(file: File): String {
        // A blank or whitespace-only taskId counts as absent.
        val normalizedTaskId = taskId?.trim()?.takeIf { it.isNotEmpty() }
        val baseName = if (normalizedTaskId != null) {
            "${normalizedTaskId}_${file.name}"
        } else {
            file.name
        }
        return appendCopySuffix(baseName)
    }

    /**
     * 结束任务（只执行一次）：按需释放运行令牌，并回调结果。
     */
    private fun finish(success: Boolean, message: String? = null) {
        if (!finished.compareAndSet(false, true)) {
            return
        }
        // The no-argument finish runs before the token is released and before onComplete is
        // called.
        finish()
        if (releaseTokenOnFinish) {
            runningToken?.let { LogRetrieveTaskIdCache.instance.finish(it) }
        }
        onComplete?.invoke(success, message)
    }

    /**
     * 上传失败回调
     */
    private fun makeFailureHandler(
        uploadFile: File,
        sourceLogFile: File
    ): (Throwable) -> Unit {
        return { throwable ->
            handleFailure(uploadFile, sourceLogFile, throwable)
        }
    }

    private fun handleFailure(
        uploadFile: File,
        sourceLogFile: File,
        throwable: Throwable
    ) {
        // Only a separate copy is deleted; when the original file was uploaded directly, it is
        // kept.
        if (uploadFile.absolutePath != sourceLogFile.absolutePath) {
            uploadFile.delete()
        }
        val failureMessage = throwable.message ?: "upload-failed"
        report("failure", failureMessage)
        finish(false, failureMessage)
    }

    private fun makeSuccessHandler(uploadFile: File): (ResponseBody) -> Unit {
        return { response ->
            handleSuccess(uploadFile, response)
        }
    }

    private fun handleSuccess(uploadFile: File, response: ResponseBody) {
        // Without a token the success always counts. With a token that is no longer active, the
        // success is only logged, yet the copy is still cleaned up and the task still finishes as
        // a success.
        if (runningToken == null || LogRetrieveTaskIdCache.instance.isActive(runningToken)) {
            if (reportEnabled) {
                LogRetrieveTaskIdCache.instance.markUploadSuccess(taskId)
            }
            report("success")
        } else {
            AppLog.instance.debug(logTag, "ignore stale upload success taskId:$taskId")
        }
        deleteCopy(uploadFile)
        finish(true)
    }


    /**
     * 文件名（去掉路径部分后）不以 . 开头时，末尾追加 .copy
     */
    private fun appendCopySuffix(
        fileName: String
    ): String {
        val separator = File.separatorChar
        // Only the part after the last separator is checked, but the suffix goes on the full
        // string.
        val name = fileName.substringAfterLast(separator)
        //如果不是以.开头,则添加.copy后缀
        if (!name.startsWith(".")) {
            return "$fileName.copy"
        }
        return fileName
    }

    /**
     * Deletes only existing files whose name contains .copy, and errors from the delete are
     * swallowed.
     */
    fun deleteCopy(file: File?){
        if (file == null || file.exists() == false) {
            return
        }
        runCatching {
            if (file.name.contains(".copy") != false) {
                file.delete()
            }
        }
    }

    private fun report(status: String, msg: String? = null) {
        if (!reportEnabled) {
            return
        }
        // Results of a task whose token is no longer active are dropped.
        if (runningToken != null && !LogRetrieveTaskIdCache.instance.isActive(runningToken)) {
            return
        }
        UploadReportTracker.instance.reportUploadResult(
            source = bizTag,
            taskId = taskId,
            retentionPolicy = appenderCount,
            result = status,
            reason = msg
        )
    }

    /**
     * 检查日志文件后生成上传文件并发起上传；文件缺失或为空时直接结束任务，出错时上报失败并结束任务。
     * @param file 上传的文件
     */
    override fun sendLog(file: File?) {
        val appLog = AppLog.instance
        appLog.debug(logTag, "sendLog:${file?.absolutePath},${file?.name}")
        val sourceLogFile = file
        // A missing or empty file finishes as a success with a message, and nothing is uploaded or
        // reported.
        if (sourceLogFile == null || !sourceLogFile.exists() || sourceLogFile.length() <= 0) {
            appLog.debug(logTag, "sendLog logFile is null, not exist, or empty, skip upload")
            finish(true, "log-file-empty-or-missing")
            return
        }

        // Errors thrown while copying or starting the upload are logged, reported as a failure and
        // end the task.
        runCatching {
            val uploadFile = prepareUploadFile(sourceLogFile)
            val uploadFilePath = uploadFile.absolutePath

            val formMap = mutableMapOf<String, String>()
            formMap["target"] = "qlogs/"

            val call = NetworkManager.uploadLargeFile(
                uploadHost,
                uploadFilePath,
                formMap ,
                onSuccess = makeSuccessHandler(uploadFile),
                onFailure = makeFailureHandler(uploadFile, sourceLogFile)
            )
            bindCancellation(call)
        }.onFailure { throwable ->
            val failureMessage = throwable.message ?: "send-log-failed"
            appLog.error(logTag, "sendLog failed:$failureMessage")
            report("failure", failureMessage)
            finish(false, failureMessage)
        }
    }
}
