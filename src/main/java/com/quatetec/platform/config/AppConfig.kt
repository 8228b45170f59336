/*
 * Fetches remote configuration through two requests: a batch query of business switches and a
 * self-upgrade version check. Each request goes through requestConfig, which passes the response
 * body text to the matching handler and reports network errors as APP_CONFIG_END failure events
 * via TrackManager. Switch values are dispatched by key, and the cap-show value is persisted in
 * KeyValueStorage, where isCapShowEnabled reads it back. Upgrade data goes to UpgradeManager, and
 * one error code deletes every versions subdirectory except the current H5 version. checkAppUpdate
 * resets stored update state once the installed app is newer.
 */
package com.quatetec.platform.config

import android.content.Context
import appversion.AppVersionUtils
import appversion.VersionPreferences
import com.getcapacitor.util.i_2
import com.quatetec.common.network.NetworkClient
import com.quatetec.common.storage.KeyValueStorage
import com.quatetec.common.track.TrackManager
import com.quatetec.common.utils.NetworkUtils
import com.quatetec.platform.utils.RetrieveLogUtils
import java.io.File
import java.io.IOException
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import trackevent.TrackEvents
import upgrade.UpgradeManager

object AppConfig {

    var tag = "AppConfig"

    /**
     * 下面是远端拉取的各种业务开关 key
     */
    const val capShowSwitchKey = "config_switch_cap_show"

    //日志上报
    const val qlogKey = "qlog"

    private const val dataKey = "data"

    // 批量查询远端各种业务开关
    private const val batchQueryPath = "/config/batch_query_config"

    // 自升级：获取远端版本信息
    private const val selfUpgradePath = "/upgrade/self_upgrade_package"

    //返回该 errorCode 时清理旧版本目录
    private const val configErrorCode = "10089"


    fun fetchAppConfig(context: Context) {
        // The upgrade request is sent with an empty body, while the switch request body lists the
        // keys wanted.
        requestConfig(context, batchQueryPath, buildBatchQueryBody(), ::handleConfigRequest)
        requestConfig(context, selfUpgradePath, "", ::handleUpdateRequest)
    }

    private fun buildBatchQueryBody(): String {
        // The webview-pool key is a literal both here and in handleKey, so renaming it means
        // changing both places.
        val keys = listOf("switch_of_webview_pool", qlogKey, capShowSwitchKey)
        // Produces a body such as
        // {"keys":["switch_of_webview_pool","qlog","config_switch_cap_show"]}.
        return JSONObject().apply {
            put("keys", JSONArray(keys))
        }.toString()
    }

    private fun handleConfigRequest(context: Context, jsonData: String) {
        // A response whose data is missing or is not an array is only logged, and JSONObject
        // throws on text that is not a JSON object.
        val dataArray = JSONObject(jsonData).optJSONArray(dataKey)
        if (dataArray == null) {
            Logger.warn(tag, "config-jsonData = $jsonData")
            return
        }

        for (i in 0 until dataArray.length()) {
            // Non-object entries are skipped, so one malformed item does not stop the rest.
            val item = dataArray.optJSONObject(i) ?: continue
            val key = item.optString("key")
            handleKey(context, key, item)
        }
    }

    private fun handleKey(context: Context, key: String?, data: JSONObject) {
        // A missing value becomes an empty string, so every handler receives non-null text, and
        // keys not matched below are ignored.
        val value = data.optString("value", "")
        when {
            key == "switch_of_webview_pool" -> handleWebviewPoolSwitch(context, value)
            key == qlogKey -> handleRetrieveLog(value)
            key == capShowSwitchKey -> handleCapShowSwitch(value)
        }
    }

    private fun handleWebviewPoolSwitch(context: Context, value: String) {
        // Only the exact string "1" counts as open; any other value, including an empty one,
        // passes false.
        val isOpen = value == "1"
        i_2.b(context, isOpen)
    }

    private fun handleRetrieveLog(value: String) {
        // Blank values skip log retrieval entirely.
        if (value.isNotBlank()) {
            RetrieveLogUtils.retrieveLog(value)
        }
    }

    private fun handleCapShowSwitch(value: String) {
        setCapShowSwitch(value)
    }

    private fun handleUpdateRequest(context: Context, jsonData: String) {
        val resp = JSONObject(jsonData)
        val success = resp.optBoolean("success")

        if (success) {
            // The data field must be a JSON object; an array or primitive there is logged instead
            // of passed on.
            if (resp.has(dataKey) && resp.get(dataKey) is JSONObject) {
                val data = resp.getJSONObject(dataKey)
                UpgradeManager(context).handleUpgradeInfo(data)
            } else {
                Logger.warn(tag, "update-jsonData = $jsonData")
            }
        } else {
            val errorInfo = resp.optJSONObject("error")
            // errorCode is null when the error object is absent, which never equals
            // configErrorCode, so that case falls through to the failure report.
            val errorCode = errorInfo?.optString("code")

            if (configErrorCode == errorCode) {
                cleanOldVersions(context)
            } else {
                // With no error object, the failure is reported with an empty message.
                val msg = errorInfo?.toString() ?: ""
                Logger.logFailure(tag, msg)
                TrackManager.trackEvent(TrackEvents.create(eventType = "APP_CONFIG_END", eventStatus = "FAILURE", errorMsg = msg))
            }
        }
    }

    private fun requestConfig(context: Context, path: String, body: String, onSuccess: (Context, String) -> Unit) {
        // Captured before sending so that reportFailure can compute the elapsed milliseconds as
        // requestTime.
        val startTime = System.currentTimeMillis()

        NetworkClient.request(
            path,
            body,
            onResponse = { response -> handleResponse(onSuccess, context, response) },
            onError = { e -> reportFailure(context, startTime, e) }
        )
    }

    private fun handleResponse(onSuccess: (Context, String) -> Unit, context: Context, response: ResponseBody) {
        // The whole body is read into one string, because an OkHttp body can be consumed only
        // once; handlers receive this string rather than the body.
        val jsonData = response.string()
        onSuccess.invoke(context, jsonData)
    }

    private fun reportFailure(context: Context, startTime: Long, e: Throwable) {
        val errorMsg = e.message ?: ""
        val json = JSONObject().apply {
            put("netWorkStatus", NetworkUtils.getNetworkInfoJson(context))
            // For example, a request sent at 1000 ms that fails at 1350 ms gives requestTime 350.
            put("requestTime", System.currentTimeMillis() - startTime)
        }
        TrackManager.trackEvent(TrackEvents.create(eventType = "APP_CONFIG_END", eventStatus = "FAILURE", errorMsg = errorMsg, extendInfo = json))
    }

    fun cleanOldVersions(context: Context) {
        val currentVersion: String = VersionPreferences(context).getH5UpdateVersion()
        Logger.info(tag, "h5UpdateVersion: $currentVersion")
        // An empty stored version skips cleanup, since every subdirectory name would differ from
        // it and all of them would be deleted.
        if (currentVersion.isNotEmpty()) {
            val versionsDir = File(context.filesDir, "versions")
            if (versionsDir.exists() && versionsDir.isDirectory) {
                versionsDir.listFiles()?.forEach { file ->
                    if (file.isDirectory && file.name != currentVersion) {
                        // Each old directory is deleted in its own Default-dispatcher coroutine,
                        // so this method returns before deletion finishes.
                        CoroutineScope(Dispatchers.Default).launch {
                            deleteDirectory(file)
                        }
                    }
                }
            }
        }
    }

    private fun deleteDirectory(directory: File) {
        try {
            Logger.info(tag, "Deleting directory: ${directory.name}")
            directory.deleteRecursively()
        } catch (e: IOException) {
            Logger.error(tag, "Failed to delete directory: ${directory.name}", e)
        }
    }

    /**
     * Only the exact stored string "true" enables the switch; any other value reads as disabled.
     */
    fun isCapShowEnabled(): Boolean = KeyValueStorage.getString(capShowSwitchKey) == "true"

    fun setCapShowSwitch(value: String) {
        KeyValueStorage.putString(capShowSwitchKey, value)
    }

    fun checkAppUpdate(context: Context) {
        try {
            val versionHelper: VersionPreferences = VersionPreferences(context)
            val appUpdateVersionCode: Long = versionHelper.getAppUpdateVersionCode().toLong()
            val appVersionCode: Long =
                AppVersionUtils.getVersionInfo(context).second.toLong()
            Logger.info(
                tag,
                "appUpdateVersionCode: $appUpdateVersionCode ,appVersionCode: $appVersionCode"
            )
            // The reset happens only when both codes are non-zero and the installed app is
            // strictly newer. For example, stored 120 with installed 121 resets, while 121 with
            // 121 leaves state alone.
            if (appUpdateVersionCode != 0L && appVersionCode != 0L && appVersionCode > appUpdateVersionCode) {
                // File("public").path is the relative string public, so the stored server base
                // path becomes that relative path.
                val publicPath = File("public").path
                versionHelper.setServerBasePath(publicPath)
                versionHelper.setAppUpdateVersionCode(0)
                // Clearing the cap-show value makes isCapShowEnabled return false until a later
                // config fetch stores a value again.
                setCapShowSwitch("")
            }
        } catch (e: Exception) {
            // Any exception from the version lookups or the reset is logged rather than thrown to
            // the caller.
            Logger.logException(tag, e)
        }
    }
}
