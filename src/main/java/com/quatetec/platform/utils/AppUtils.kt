/*
 * Reads app facts: the installed version name and code, a string map parsed from h5_manifest.json
 * under the configured asset path, a manifest meta-data string, and a stored agreement flag. The
 * version and bundle reads catch failures and return defaults instead.
 */
package com.quatetec.platform.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quatetec.platform.config.AppConfig
import e6.Logger
import n6.VersionInfo
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader

object AppUtils {
    fun getVersionInfo(context: Context): VersionInfo {
        val pm = context.packageManager
        val packageName = context.packageName
        return try {
            val packageInfo = pm.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: "Unknown"
            // longVersionCode exists from API 28. Older releases only have the int versionCode,
            // which is widened to Long here.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            VersionInfo(versionName, versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            VersionInfo("Unknown", 0)
        }
    }

    fun getCurrentBundleInfo(context: Context): HashMap<String, String> {
        val assetPath = AppConfig.getAssetPath(context)
        val localManifestPath = "${assetPath}/h5_manifest.json"
        val gson = Gson()
        val type = object : TypeToken<HashMap<String, String>>() {}.type

        return try {
            // In local mode the manifest path is opened as an asset name. Otherwise the same
            // string is read as a filesystem path. A missing asset returns an empty map before
            // Gson runs.
            val manifestParam: Reader = if (AppConfig.useLocalMode(context)) {
                // 从 assets 目录读取 h5_manifest.json
                openAsset(context, localManifestPath) ?: return HashMap()
            } else {
                // 从文件路径读取
                val manifestFile = File(localManifestPath)
                FileReader(manifestFile)
            }

            // use closes the reader even if parsing throws. A null parse result, as on empty
            // input, becomes an empty map.
            manifestParam.use { gson.fromJson<HashMap<String, String>>(it, type) } ?: HashMap()
        } catch (e: Exception) {
            // Malformed JSON or a missing file in file mode also ends with an empty map.
            Logger.c("AppUtils", "Failed to read bundle info from path: $assetPath", e)
            HashMap()
        }
    }

    /**
     * Only IOException is caught, so a missing asset becomes null for the caller.
     */
    private fun openAsset(context: Context, fileName: String): InputStreamReader? =
        try {
            InputStreamReader(context.assets.open(fileName))
        } catch (e: IOException) {
            Logger.d("AppUtils", e)
            null
        }


    /**
     * Returns an empty string when the key or the meta-data bundle is absent.
     */
    fun getMetaDataString(context: Context, dataKey: String): String =
        context.packageManager?.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )?.metaData?.getString(dataKey) ?: ""

    /**
     * A value that was never written counts as not agreed.
     */
    fun isUserAgreementAgreed(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("KEY_USER_AGREEMENT_AGREE", false)
    }
}
