/*
 * Builds the header set attached to each API request as a JSONObject, and reads every value fresh
 * on each call. buildHeaders turns system, app and device details into three JSON objects,
 * serializes them and URL-encodes each into a single header value. It then adds the app key, a
 * SHA-256 Sign over the request body and timestamp, and the auth token, and finally lets the
 * ApiConfig route headers override any key. The token and location values come from MMKV and
 * SharedPreferences, and each falls back to an empty string.
 */
package com.quatetec.common.network

import android.content.Context
import android.os.Build
import app.device.DeviceIdKind
import app.device.DeviceManager
import app.device.NtesCsDeviceManager
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.utils.ApiConfig
import com.quatetec.common.utils.DeviceInfo
import com.quatetec.common.utils.LocaleUtils
import com.quatetec.common.utils.NetworkUtils
import com.quatetec.common.utils.XorCipher
import okhttp3.RequestBody
import okio.Buffer
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Base64
import java.util.Calendar

/**
 * 请求头构建模块
 *
 * <p>根据当前上下文及设备运行状态组装请求头，所有数据均在调用时重新获取
 */
object ApiHeaders {

    /**
     * 动态组装出主 Header 参数集合
     *
     * @param context 上下文
     * @param requestBody 原始的请求体内容（用于计算 Sign 签名）
     * @return 请求头键值对象
     */
    fun buildHeaders(context: Context, requestBody: RequestBody?): JSONObject {
        val headersRecord = JSONObject()
        // One timestamp value goes into both the Sign and the Timestamp header, so the two always
        // match for a request.
        val timestamp = System.currentTimeMillis()
        // The appKey meta-data value is passed through XorCipher.xorTransform before use; if the
        // meta-data is absent, getMetaData supplies an empty string.
        val appKey =
            XorCipher.xorTransform(NetUtils.getMetaData(context, "appKey"))

        // Each info object is serialized to JSON and URL-encoded, so braces, quotes and non-ASCII
        // characters become percent escapes inside one header value.
        headersRecord.put("X-Sys", URLEncoder.encode(getSystemInfo(context).toString(), "utf-8"))
        headersRecord.put("X-APP", URLEncoder.encode(getAppInfo(context).toString(), "utf-8"))
        headersRecord.put("X-Digital-Food", URLEncoder.encode(getDeviceInfo(context).toString(), "utf-8"))
        headersRecord.put("AppKey", appKey)
        headersRecord.put("Sign", computeSign(context, appKey, requestBody, timestamp.toString()))
        // Stored as a Long; HeaderInterceptor turns it into decimal text through optString.
        headersRecord.put("Timestamp", timestamp)
        headersRecord.put("X-Model", Build.MODEL)

        // 获取认证令牌
        headersRecord.put("Authorize", getAuthToken(context))
        headersRecord.put("X-Protocol-Ver", "5.0")

        headersRecord.put("CpType", "qpon")
        headersRecord.put("IdentityType", "C")

        // 追加 ApiConfig 提供的请求头
        val routeHeaders = ApiConfig.getRouteHeaders()
        // Route headers are put last, and JSONObject.put replaces an existing key, so a route
        // header with the same name as any key above overrides it.
        for ((key, value) in routeHeaders) {
            headersRecord.put(key, value)
        }

        return headersRecord
    }

    private fun getAppInfo(context: Context): JSONObject {
        val appInfo = JSONObject()
        appInfo.put("appPackage", context.packageName)
        appInfo.put("appVersion", NetUtils.getVersionInfo(context).first)
        appInfo.put("appVersionCode", NetUtils.getVersionInfo(context).second)
        appInfo.put("hostPackage", context.packageName)
        appInfo.put("hostVersion", NetUtils.getVersionInfo(context).first)
        appInfo.put("hostType", "APP")
        return appInfo
    }

    private fun getDeviceInfo(context: Context): JSONObject {
        val sharedPreferences =
            context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        val deviceInfo = JSONObject()
        deviceInfo.put("deviceId", DeviceManager.getDeviceId(context))
        deviceInfo.put("guid", DeviceManager.getIdOfType(DeviceIdKind.GUID))
        deviceInfo.put("ouid", DeviceManager.getIdOfType(DeviceIdKind.OUID))
        deviceInfo.put("apid", DeviceManager.getIdOfType(DeviceIdKind.APID))
        deviceInfo.put("duid", DeviceManager.getIdOfType(DeviceIdKind.DUID))
        deviceInfo.put("adId", DeviceManager.getAdvertisingId(context))
        deviceInfo.put("dfp", NtesCsDeviceManager.getDfp())
        // A missing h5_version falls back to "0", and a missing or non-numeric h5_version_code
        // becomes 0; the manifest is read once for each of the two keys.
        deviceInfo.put("h5Version", NetUtils.getCurrentBundleInfo(context)["h5_version"] ?: "0")
        deviceInfo.put("h5VersionCode", NetUtils.getCurrentBundleInfo(context)["h5_version_code"]?.toIntOrNull() ?: 0)
        deviceInfo.put("netstate", NetworkUtils.getNetworkTypeCode(context))
        deviceInfo.put("customerId", DeviceManager.getAdvertisingId(context))
        deviceInfo.put("channel", "CUSTOMER")
        deviceInfo.put("fcmToken", sharedPreferences.getString("fcmToken", ""))
        // Coordinates are Base64-encoded only when non-empty; without a stored position the field
        // is an empty string.
        deviceInfo.put("coors", encodeBase64(NetUtils.getCoordinates()))
        deviceInfo.put("switchLocation", getSwitchLocation())
        return deviceInfo
    }

    private fun getSystemInfo(context: Context): JSONObject {
        val systemInfo = JSONObject()
        systemInfo.put("model", Build.MODEL)
        systemInfo.put("ht", DeviceManager.getScreenHeight(context))
        systemInfo.put("wd", DeviceManager.getScreenWidth(context))
        systemInfo.put("brand", Build.BRAND)
        systemInfo.put("hardwareType", DeviceInfo.getDeviceType(context))
        systemInfo.put("country", DeviceInfo.getRegion(context))
        systemInfo.put("timeZone", Calendar.getInstance().timeZone.id)
        systemInfo.put("markRegion", DeviceInfo.getRegionMark())
        systemInfo.put("locale", LocaleUtils.getLanguage(context))
        systemInfo.put("osType", "0")
        systemInfo.put("androidVersion", Build.VERSION.RELEASE)
        systemInfo.put("androidVersionCode", Build.VERSION.SDK_INT)
        systemInfo.put("oplusOSversionName", DeviceInfo.getRomVersion())
        systemInfo.put("oplusOSversionCode", DeviceInfo.getOsVersion())
        return systemInfo
    }

    private fun encodeBase64(value: String?): String {
        return if (value.isNullOrEmpty()) {
            ""
        } else {
            Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))
        }
    }

    private fun getAuthToken(context: Context): String {
        val sharedPreferences =
            context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        val sharedToken = sharedPreferences.getString("Authorize", "") ?: ""

        // 优先使用 tokenInfo 中的 accessToken
        val tokenJsonStr = MmkvManager.getString("tokenInfo")
        // Lookup order: a non-empty accessToken from the MMKV tokenInfo JSON, then the Authorize
        // value from CapacitorStorage, then an empty string.
        if (tokenJsonStr.isEmpty()) return sharedToken

        val tokenJson = JSONObject(tokenJsonStr)
        val accessToken = if (tokenJson.has("accessToken")) tokenJson.optString("accessToken") else ""

        return accessToken.ifEmpty { sharedToken }
    }

    private fun readBody(requestBody: RequestBody?): String {
        val buffer = Buffer()
        // A null body writes nothing, so the body part of the signed text is empty.
        requestBody?.writeTo(buffer)
        return buffer.readString(Charset.forName("UTF-8"))
    }

    private fun computeSign(
        context: Context,
        appKey: String,
        requestBody: RequestBody?,
        timestamp: String
    ): String {
        val appSecret =
            XorCipher.xorTransform(NetUtils.getMetaData(context, "secret"))

        // 签名内容：appKey、请求体、时间戳与 appSecret 拼接后取 SHA-256
        val body: String = readBody(requestBody)
        // Example: appKey k, body {"a":1}, timestamp 123 and secret s give
        // appKey=k&body={"a":1}&timeStamp=123&appSecret=s, and its digest is returned as hex; the
        // field order and the timeStamp spelling are part of the signed text.
        val signContent =
            "appKey=" + appKey + "&body=" + body + "&timeStamp=" + timestamp + "&appSecret=" + appSecret

        return sha256Hex(signContent)
    }

    private fun getSwitchLocation(): String {
        // 优先使用用户切换的地址（switch_position），其次使用获取到的地址（share_address）
        var locationStr = MmkvManager.getString("switch_position")
        if (locationStr.isEmpty()) {
            val shareAddressStr = MmkvManager.getString("share_address")
            // 尝试从 addressInfo 子节点取值，解析失败时返回空字符串
            locationStr = runCatching {
                // An empty or unparsable share_address makes the JSONObject constructor throw, and
                // runCatching turns that into an empty string; a missing addressInfo key also
                // yields an empty string through optString.
                JSONObject(shareAddressStr).optString("addressInfo") ?: ""
            }.getOrDefault("")
        }
        
        return locationStr
    }

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in hashBytes) {
            // %02x on a Byte prints its unsigned two-digit value, for example -1 as ff, so the
            // 32-byte digest always gives 64 lowercase hex characters.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
