/*
 * Collects supporting values for the request headers: the app version, manifest meta-data, stored
 * coordinates and the H5 bundle manifest. The bundle location comes from the serverBasePath
 * preference. When that resolves to public, the manifest is read from APK assets; otherwise it is
 * read from a file at that path. Missing data mostly yields an empty string, zero or an empty map.
 */
package com.quatetec.common.network

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quatetec.common.log.AppLog
import com.quatetec.common.storage.MmkvManager
import org.json.JSONObject
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * 请求头公共数据模块
 *
 * 提供设备信息、应用信息、坐标等通用数据的收集与解析。
 */
object NetUtils {

    /**
     * Logs and returns null when the asset cannot be opened, so callers can treat a missing asset
     * as absent.
     */
    private fun openAssetReader(context: Context, filePath: String): InputStreamReader? {
        return try {
            InputStreamReader(context.assets.open(filePath))
        } catch (e: IOException) {
            AppLog.errorWithThrowable("NetUtils", e)
            null
        }
    }

    /**
     * 获取应用版本名称与版本号。
     * Android 9 (Pie, API 28) 及以上采用 longVersionCode。
     *
     * @param context 上下文
     * @return Pair<String, Long> 内含版本名称与版本号
     */
    fun getVersionInfo(context: Context): Pair<String, Long> {
        val packageManager = context.packageManager
        val packageName = context.packageName
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // A null versionName becomes "Unknown", and a failed lookup returns ("Unknown", 0).
            val versionName = packageInfo.versionName ?: "Unknown"
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
            Pair(versionName, versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            Pair("Unknown", 0L)
        }
    }

    /**
     * 获取当前地理位置坐标，格式 "latitude,longitude"。
     * 当获取的坐标值无效（空）时，返回空字符串。
     *
     * @return 坐标字符串，例如 "25.0330,121.5654"，无效时返回空字符串
     */
    fun getCoordinates(): String {
        val jsonStr = MmkvManager.getString("share_position", "")
        if (jsonStr.isEmpty()) return ""
        return try {
            val position = JSONObject(jsonStr)
            val lat = position.optString("latitude")
            val lng = position.optString("longitude")
            // Both fields must be non-empty; a position holding only one of them, or malformed
            // JSON, yields an empty string.
            if (lat.isNotEmpty() && lng.isNotEmpty()) "$lat,$lng" else ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * 获取当前H5包信息（从h5_manifest.json中读取）
     *
     * @param context 上下文
     * @return Map<String, String> 包信息列表
     */
    fun getCurrentBundleInfo(context: Context): HashMap<String, String> {
        val basePath = getBasePath(context)
        val type =
            object : TypeToken<HashMap<String, String>>() {}.type
        try {
            // A stored non-public base path is opened as a filesystem file, while public is opened
            // from APK assets as public/h5_manifest.json.
            if (!isPublicBase(context)) {
                val file = File("${basePath}/h5_manifest.json")
                FileReader(file).use { reader ->
                    return Gson().fromJson(reader, type) ?: HashMap()
                }
            } else {
                // A missing asset skips this block and reaches the empty map below; in both
                // branches, a null result from Gson for an empty document becomes an empty map.
                openAssetReader(context, "${basePath}/h5_manifest.json")?.use { reader ->
                    return Gson().fromJson<HashMap<String, String>>(reader, type) ?: HashMap()
                }
                return HashMap()
            }
        } catch (e: Exception) {
            // A missing file or malformed JSON ends here with an empty map.
            AppLog.errorWithException(
                "NetUtils",
                "Failed to read bundle info from path: $basePath",
                e
            )
            return HashMap()
        }
    }

    /**
     * 获取服务器基础路径（如public）
     * 如果基础路径为空，则使用默认的public路径
     *
     * @param context 上下文
     * @return 基础路径
     */
    fun getBasePath(context: Context): String {
        val basePath = getServerBasePath(context)
        return basePath.ifEmpty { "public" } // 如果basePath为空，则使用public
    }

    /**
     * 获取AndroidManifest中指定字段信息
     *
     * @param context 上下文
     */
    fun getMetaData(context: Context, key: String): String {
        //获取包管理器
        val pm = context.packageManager
        //获取包信息
        val applicationInfo =
            pm?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        //获取 Application 标签内的原数据
        val metaData = applicationInfo?.metaData ?: return ""
        // Returns an empty string when there is no meta-data bundle, when the key is absent, or
        // when its value is not a String, because Bundle.getString gives null in those cases.
        return metaData.getString(key) ?: ""
    }

    /**
     * CapWebViewSettings 中保存的基础路径 , 默认为 public
     * Path:/data/data/<包名>/shared_prefs/CapWebViewSettings.xml
     *
     * @param context 上下文
     * @return 基础路径
     */
    fun getServerBasePath(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        // Only an explicitly stored empty string comes back empty here, and getBasePath maps it
        // back to public.
        return sharedPreferences.getString("serverBasePath", "public") ?: ""
    }

    /**
     * 是否使用的是APK打包出Assets的 PUBLIC 模式
     */
    fun isPublicBase(context: Context) = getBasePath(context) == "public"
}
