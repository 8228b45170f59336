/*
 * Handles a remote log-upload request passed as a JSON string. It first requires a valid retention
 * policy, then compares seven identifiers from the request with locally stored or device-derived
 * values. Only when one non-blank identifier matches, or the source is "gateway", is the task
 * handed to LoggerManager. All failures are caught and logged, so callers never see an exception.
 */
package com.quatetec.platform.utils

import android.content.Context
import android.content.SharedPreferences
import app.device.DeviceIdKind
import app.device.DeviceManager
import com.quatetec.common.log.AppLog
import com.quatetec.common.log.LoggerManager
import com.quatetec.common.utils.AppContext
import org.json.JSONObject

object RetrieveLogUtils {
    private const val TAG = "RetrieveLogUtils"

    /**
     * Accepts a JSON number or a numeric string: a number 3.9 truncates to 3, but the string "3.9"
     * yields null; values outside 1..7, such as 0 or 8, also yield null.
     */
    private fun parseRetentionPolicy(obj: JSONObject): Int? {
        val value = obj.opt("retentionPolicy")
        val policy = when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
        return policy?.takeIf { it in 1..7 }
    }

    @JvmStatic
    fun retrieveLog(param: String?) {
        try {
            // A null or blank param becomes an empty object, which then fails the retention check
            // and returns early.
            val jsonParam = if (param.isNullOrBlank()) "{}" else param
            AppLog.instance.debug(TAG, "start upload - $param")
            val obj = JSONObject(jsonParam)
            val retentionPolicy = parseRetentionPolicy(obj)
            if (retentionPolicy == null) {
                AppLog.instance.error(TAG, "invalid retentionPolicy - ${obj.opt("retentionPolicy")}")
                return
            }
            // optString gives an empty string for missing keys, so absent fields end up blank
            // rather than null.
            val taskId = obj.optString("taskId").trim()
            val source = obj.optString("source").trim()

            val deviceId = obj.optString("deviceId").trim()
            val userId = obj.optString("userId").trim()
            val adId = obj.optString("adId").trim()
            val guid = obj.optString("guid").trim()
            val ouid = obj.optString("ouid").trim()
            val apid = obj.optString("apid").trim()
            val duid = obj.optString("duid").trim()

            val context = AppContext.context
            val sp: SharedPreferences = context.getSharedPreferences(
                "CapWebViewSettings",
                Context.MODE_PRIVATE
            )
            val deviceIdLocal = sp.getString("qpon_device_id", "") ?: ""
            AppLog.instance.debug(TAG, "deviceIdLocal - $deviceIdLocal")
            val userIdLocal = sp.getString("userId", "") ?: ""
            val adIdLocal = DeviceManager.getAdvertisingId(context)
            val guidLocal = DeviceManager.getIdOfType(DeviceIdKind.GUID)
            val ouidLocal = DeviceManager.getIdOfType(DeviceIdKind.OUID)
            val apidLocal = DeviceManager.getIdOfType(DeviceIdKind.APID)
            val duidLocal = DeviceManager.getIdOfType(DeviceIdKind.DUID)

            // Each pair is local value first, remote value second; a single matching pair is
            // enough to pass.
            val paramsCheck = listOf(
                deviceIdLocal to deviceId,
                userIdLocal to userId,
                adIdLocal to adId,
                guidLocal to guid,
                ouidLocal to ouid,
                apidLocal to apid,
                duidLocal to duid
            )

            // 校验逻辑
            // 「deviceId, userId, adId, guid, ouid, apid, duid」
            // 都不存在：do nothing
            // 都存在：必须有一个「前一个参数和后一个参数相等」
            // 部分存在：必须有一个存在且和本地相等

            // source 为 gateway 时跳过这个验证
            if (source != "gateway" && !paramsCheck.any { (local, remote) ->
                    remote.isNotBlank() && local == remote
                }) {
                // Returns silently when no check passes: for example, deviceId "abc" passes only
                // if qpon_device_id is also "abc", and blank remote values never count as a match.
                return
            }

            AppLog.instance.debug(TAG, "run upload - $retentionPolicy")
            // A blank taskId is sent as null, and a blank source falls back to the "push" tag.
            LoggerManager.instance.reportTask(
                retentionPolicy,
                taskId = taskId.ifBlank { null },
                bizTag = source.ifBlank { "push" }
            )
        } catch (e: Throwable) {
            // Catching Throwable covers malformed JSON as well as failures in the device lookups
            // or in reporting.
            AppLog.instance.error(TAG, "fail upload - $param")
        }
    }
}
