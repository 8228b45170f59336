/*
 * Holds the EventLogger sink that receives app log entries and task-report events, building it
 * lazily through LoggerFactory. Every log and report method first calls ensureInit, which starts
 * one background build from a LoggerConfig describing the app, the H5 bundle, the network and the
 * device. Until that build finishes, or if it fails, sink is null and entries are dropped
 * silently. reportTask uses LogRetrieveTaskIdCache to skip duplicate task ids and passes the
 * running token to the sink.
 */
package com.quatetec.common.log

import app.device.DeviceManager
import com.quatetec.common.network.NetUtils
import com.quatetec.common.utils.ApiConfig
import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.CoroutineUtils
import com.quatetec.common.utils.NetworkUtils
import java.util.concurrent.atomic.AtomicBoolean
import logging.LoggerFactory

object LoggerManager {
    val instance get() = this
    /**
     * setSink may replace this at any time, including with null, which turns later calls into
     * no-ops.
     */
    private var sink: EventLogger? = null

    @JvmStatic
    fun setSink(sink: EventLogger?){
        this.sink = sink
    }

    private val initStarted = AtomicBoolean(false)

    // Creates the sink once, in the background; failures are ignored.
    private fun ensureInit() {
        // compareAndSet lets only the first caller start init even when threads race; the flag is
        // never reset, so a failed creation is not retried.
        if (!initStarted.compareAndSet(false, true)) return
        CoroutineUtils.launchIo {
            runCatching {
                setSink(LoggerFactory.instance.create(buildConfig()))
            }
        }
    }

    fun buildConfig(): LoggerConfig{
        val baseUrl = ApiConfig.reportUrl
        // Network status is captured as text when the config is built and is not refreshed
        // afterwards.
        val network = NetworkUtils.getNetworkInfo(AppContext.context).toString()
        val packName = AppContext.context.packageName
        val version = NetUtils.getVersionInfo(AppContext.context).first
        val versionCode = NetUtils.getVersionInfo(AppContext.context).second.toString()
        // A missing h5_version or h5_version_code entry becomes "0".
        val bundleVersion = NetUtils.getCurrentBundleInfo(AppContext.context)["h5_version"] ?: "0"
        val bundleVersionCode = NetUtils.getCurrentBundleInfo(AppContext.context)["h5_version_code"] ?: "0"
        val deviceId = DeviceManager.getDeviceId(AppContext.context)
        val context = LoggerContext(
            networkStatus = network,
            deviceId = deviceId,
            appName = packName,
            appVersionName = version,
            appVersionCode = versionCode,
            h5VersionName = bundleVersion,
            h5VersionCode = bundleVersionCode,
        )
        return LoggerConfig(
            uploadUrl = baseUrl,
            loggerContext = context
        )
    }
    fun logDebug(tag: String, message: Any?, loggerEventData: LoggerEventData) {
        ensureInit()
        sink?.logDebug(tag,message,loggerEventData)
    }
    fun logError(tag: String, message: Any?, throwable: Throwable?,loggerEventData: LoggerEventData) {
        ensureInit()
        sink?.logError(tag,message,throwable,loggerEventData)
    }

    fun logInfo(tag: String, message: Any?, loggerEventData: LoggerEventData) {
        ensureInit()
        sink?.logInfo(tag,message,loggerEventData)
    }

    // Skips tasks that recently succeeded or are already running; the running slot is released if dispatch fails.
    fun reportTask(retentionPolicy: Int?, time: Long = System.currentTimeMillis(), taskId: String? = null, bizTag: String? = null) {
        ensureInit()
        if (LogRetrieveTaskIdCache.isInSuccessWindow(taskId)) {
            AppLog.debug("LoggerManager", "skip duplicate success taskId:$taskId")
            return
        }
        // A non-null token means begin has already cancelled any different running task.
        val token = LogRetrieveTaskIdCache.begin(taskId) ?: run {
            AppLog.debug("LoggerManager", "skip duplicate running taskId:$taskId")
            return
        }
        // Copied to a local so the null check and the call use the same sink even if setSink runs
        // meanwhile.
        val currentSink = sink
        // Right after the first ensureInit the background build may still be running, so the task
        // is released without being reported.
        if (currentSink == null) {
            LogRetrieveTaskIdCache.finish(token)
            return
        }
        // On success the slot stays taken and the token is not finished here; only a thrown error
        // releases it, and the error is then rethrown to the caller.
        try {
            currentSink.logEvent(retentionPolicy, time, taskId, token, bizTag)
        } catch (t: Throwable) {
            LogRetrieveTaskIdCache.finish(token)
            throw t
        }
    }

    fun logWarn(tag: String, message: Any?, loggerEventData: LoggerEventData) {
        ensureInit()
        sink?.logWarn(tag,message,loggerEventData)
    }
}
