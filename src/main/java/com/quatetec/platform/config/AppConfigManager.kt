/*
 * Fetches remote app configuration and self-upgrade info through two independent POST calls and
 * applies the results. Config entries in the reply's data array are routed by key to webview pool
 * settings, log retrieval, MMKV storage and the JSB domain rule provider. The upgrade reply goes
 * to H5UpdateManager, or for error code 10089 triggers deletion of every versions subdirectory
 * except the recorded H5 version. Network failures and other upgrade errors are reported as
 * APP_CONFIG_END failure events. checkSelfUpgrade runs separately and resets the stored update
 * record when the installed version code is newer than the recorded one.
 */
package com.quatetec.platform.config

import android.content.Context
import app.compat.WebViewPoolSettings
import app.host.AppInfo
import app.host.AppUpdateRecord
import app.update.H5UpdateManager
import com.quatetec.common.log.AppLog
import com.quatetec.common.network.NetworkManager
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.track.EventTracker
import com.quatetec.common.utils.NetworkUtils
import com.quatetec.platform.utils.RetrieveLogUtils
import jsb.JsbPolicyProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tracking.EventBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

object AppConfigManager {

    private var TAG = "AppConfig"

    // -----------------------------
    //  对外入口：拉取所有配置
    // -----------------------------
    fun fetchAllConfigs(context: Context) {
        // 请求应用配置
        sendConfigRequest(
            context = context,
            path = "/config/batch_query_config",
            body = buildConfigKeysPayload(),
            onSuccess = ::handleConfigRequest
        )
        // 请求自身升级信息
        sendConfigRequest(
            context = context,
            path = "/upgrade/self_upgrade_package",
            body = "",
            onSuccess = ::handleUpdateRequest
        )
    }

    // 构建 API 数据
    private fun buildConfigKeysPayload(): String {
        // These five keys are the only ones handleConfigRequest acts on; any other key returned is
        // skipped.
        return JSONObject().apply {
            put("keys", JSONArray(listOf(
                "switch_of_webview_pool",
                "qlog",
                "config_switch_upload_error_file",
                "open_screen_countdown",
                "webview_jsb_domain_rules"
            )))
        }.toString()
    }

    // -----------------------------
    //  通用网络请求封装
    // -----------------------------
    private fun sendConfigRequest(
        context: Context,
        path: String,
        body: String,
        onSuccess: (Context, String) -> Unit
    ) {
        // Taken before the request so the failure event can report the elapsed milliseconds as
        // requestTime.
        val startTime = System.currentTimeMillis()

        // Only failures are tracked here; on success the raw body string goes to the given handler
        // with the same context.
        NetworkManager.postJson(
            path = path,
            body = body,
            onSuccess = { response -> onSuccess(context, response.string()) },
            onFailure = { error ->
                val errorMsg = error.message ?: ""

                val extra = JSONObject().apply {
                    // Records the connection state at the moment of failure, to help tell offline
                    // errors from server errors.
                    put("netWorkStatus", NetworkUtils.getNetworkInfo(context))
                    put("requestTime", System.currentTimeMillis() - startTime)
                }

                EventTracker.track(
                    EventBuilder.buildResultEvent(
                        eventName = "APP_CONFIG_END",
                        status = "FAILURE",
                        message = errorMsg,
                        extra = extra
                    )
                )
            }
        )
    }

    // -----------------------------
    //  处理应用配置
    // -----------------------------
    private fun handleConfigRequest(context: Context, json: String) {
        // JSONObject(json) throws when the body is not a JSON object, and nothing in this method
        // catches it.
        val root = JSONObject(json)
        // 获取 data 数组
        val dataArray = root.optJSONArray("data") ?: run {
            // A reply without a data array is logged in full and no setting is changed.
            AppLog.instance.error(TAG, "config-jsonData = $json")
            return
        }

        for (i in 0 until dataArray.length()) {
            // Entries that are not objects are skipped, and keys outside the five handled below
            // fall through the when with no effect.
            val keyObj = dataArray.optJSONObject(i) ?: continue
            val key = keyObj.optString("key")

            when (key) {
                "switch_of_webview_pool" -> {
                    // optString turns a numeric 1 into "1" as well. So 1 or "1" enables the pool,
                    // and "0", "true" or a missing value disable it.
                    val enableStr = keyObj.optString("value", "0")
                    WebViewPoolSettings.setWebViewPoolEnabled(context, enableStr == "1")
                }

                "qlog" -> {
                    val uuid = keyObj.optString("value", "")
                    // A missing or blank value means no log retrieval is started.
                    if (uuid.isNotBlank()) {
                        RetrieveLogUtils.retrieveLog(uuid)
                    }
                }

                "config_switch_upload_error_file" -> {
                    // A missing or non-boolean value stores false, so it turns the switch off
                    // rather than keeping the old value.
                    val isUpload = keyObj.optBoolean("value", false)
                    MmkvManager.putBoolean("config_switch_upload_error_file", isUpload)
                }

                "open_screen_countdown" -> {
                    // Non-positive or unparseable values leave the stored countdown as it was; a
                    // value of 5 is stored as the string "5".
                    val countdownValue = keyObj.optInt("value", 0)
                    if (countdownValue > 0) {
                        MmkvManager.putString("open_screen_countdown", countdownValue.toString())
                    }
                }

                "webview_jsb_domain_rules" -> {
                    val rulesJson = extractRulesValue(keyObj)
                    if (!rulesJson.isNullOrBlank()) {
                        AppLog.instance.info(TAG, "webview_jsb_domain_rules config received")
                        JsbPolicyProvider.instance.saveRemoteRules(rulesJson)
                    } else {
                        AppLog.instance.info(
                            TAG,
                            "webview_jsb_domain_rules ignored: value must be non-empty json string"
                        )
                    }
                }
            }
        }
    }

    fun extractRulesValue(keyObj: JSONObject): String? {
        // Returns null for a missing value or a non-string value. A JSON null arrives as
        // JSONObject.NULL and is logged as an invalid type. An inner JSON object sent directly is
        // also rejected. A blank string gives null; otherwise the text is trimmed, so " [] "
        // becomes "[]".
        val rawValue = keyObj.opt("value") ?: return null
        val rulesJson = rawValue as? String
        if (rulesJson == null) {
            AppLog.instance.info(
                TAG,
                "webview_jsb_domain_rules invalid value type: ${rawValue::class.java.simpleName}"
            )
            return null
        }
        return rulesJson.trim().takeIf { it.isNotEmpty() }
    }

    // -----------------------------
    //  处理应用升级
    // -----------------------------
    private fun handleUpdateRequest(context: Context, json: String) {
        val root = JSONObject(json)
        val isSuccess = root.optBoolean("success")

        if (isSuccess) {
            // data must be a JSON object; a missing data field or an array there is logged and
            // ignored.
            if (root.has("data") && root.get("data") is JSONObject) {
                val appObj = root.getJSONObject("data")
                // A new H5UpdateManager is created for each upgrade reply and handed the whole
                // data object.
                val manager = H5UpdateManager(context)
                manager.checkUpdate(appObj)
            } else {
                AppLog.instance.error(TAG, "update-jsonData = $json")
            }
        } else {
            val errorObj = root.optJSONObject("error")

            // 错误码 10089 时清理旧版本目录
            if (errorObj?.optString("code") == "10089") {
                cleanupOldVersions(context)
            } else {
                // Any other error is logged and tracked as a failure. When there is no error
                // object at all, reason is the empty string.
                val reason = errorObj?.toString().orEmpty()
                AppLog.instance.info(TAG, reason)
                EventTracker.track(
                    EventBuilder.buildResultEvent(
                        eventName = "APP_CONFIG_END",
                        status = "FAILURE",
                        message = reason
                    )
                )
            }
        }
    }

    // -----------------------------
    //  自身版本升级检测
    // -----------------------------
    fun checkSelfUpgrade(context: Context) {
        try {
            val record = AppUpdateRecord(context)
            val appUpdateVersionCode = record.appVersionCode
            // The second element of getVersionInfo is compared as the installed version code.
            val appVersionCode = AppInfo.getVersionInfo(context).second

            AppLog.instance.debug(TAG, "appUpdateVersionCode: $appUpdateVersionCode ,appVersionCode: $appVersionCode")

            // A zero on either side skips the reset. With 100 recorded and 105 installed the
            // record is reset; with 105 and 105 nothing changes.
            if (appUpdateVersionCode != 0L &&
                appVersionCode != 0L &&
                appVersionCode > appUpdateVersionCode
            ) {
                // Points the server base path back to "public" and clears the recorded version
                // code to 0. Later calls then skip the reset until a new code is recorded.
                record.setServerBasePath(File("public").path)
                record.appVersionCode = 0
            }
        } catch (e: Exception) {
            // Any exception from reading or writing the record is logged and swallowed, so the
            // caller continues.
            AppLog.instance.errorWithThrowable(TAG, e)
        }
    }

    // -----------------------------
    //  清理旧版本目录
    // -----------------------------
    fun cleanupOldVersions(context: Context) {
        val record = AppUpdateRecord(context)
        val h5UpdateVersion = record.h5Version
        AppLog.instance.debug(TAG, "h5UpdateVersion: $h5UpdateVersion")

        // Without a recorded H5 version no directory is treated as stale, so nothing is deleted.
        if (h5UpdateVersion.isEmpty()) return

        val versionsDir = File(context.filesDir, "versions")
        if (!versionsDir.exists() || !versionsDir.isDirectory) return

        // listFiles returns null on an I/O error, and then nothing happens. Plain files are kept.
        // Each stale directory is deleted in its own IO coroutine, so this method returns before
        // the deletions finish.
        versionsDir.listFiles()?.forEach { file ->
            if (file.isDirectory && file.name != h5UpdateVersion) {
                CoroutineScope(Dispatchers.IO).launch {
                    deleteDirectory(file)
                }
            }
        }
    }

    // 删除目录
    private fun deleteDirectory(file: File) {
        try {
            AppLog.instance.debug(TAG, "Deleting directory: ${file.name}")
            // deleteRecursively removes contents depth-first and keeps going past entries it
            // cannot delete.
            file.deleteRecursively()
        } catch (e: IOException) {
            AppLog.instance.errorWithException(TAG, "Failed to delete directory: ${file.name}", e)
        }
    }
}
