/*
 * Each public method answers one request from its params. Sharing alone is asynchronous: the
 * intent goes through a launcher that attach registers, whose callback answers the request kept in
 * pendingShare, so attach must run first. Images are written to a temp file and exposed through
 * FileProvider.
 */
package com.quatetec.platform.rn.jsi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.host.AppInfo
import app.share.ShareFileHelper
import com.capacitorjs.plugins.qpon.AppInfoPlugin
import com.quatetec.common.network.NetworkManager
import com.quatetec.common.utils.LocaleUtils
import org.json.JSONObject
import java.io.File

/**
 * The app's own facts and screens, as the AppInfo plugin does: app info, the language, opening a
 * screen of the app with the params as extras, answering the screen that opened this one, and
 * sharing text or an image (a URL or Base64) to another app.
 */
class AppInfoJsi(private val activity: AppCompatActivity) {
    private var shareLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * One share awaits its result at a time; a newer share replaces it.
     */
    private var pendingShare: JsiRequest? = null

    fun attach(activity: AppCompatActivity) {
        shareLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val request = pendingShare ?: return@registerForActivityResult
            pendingShare = null
            when (result.resultCode) {
                Activity.RESULT_OK -> request.resolve()
                Activity.RESULT_CANCELED -> request.reject("share_cancel")
                else -> request.reject("share_fail")
            }
        }
    }

    fun getAppInfo(request: JsiRequest) {
        val (versionName, versionCode) = AppInfo.getVersionInfo(activity)
        val commit = ShareFileHelper.readMetaDataString(activity, "versionCommit")
        val date = ShareFileHelper.readMetaDataString(activity, "versionDate")
        request.resolve(JSONObject().apply {
            put("name", activity.applicationInfo.loadLabel(activity.packageManager).toString())
            put("id", activity.packageName)
            put("versionCode", versionCode)
            put("versionName", versionName)
            // Commit and date from metadata extend the name only when both are present, e.g.
            // "1.0", "abc", "7" gives "1.0_abc_7"; otherwise it is versionName alone.
            put("realVersionName", if (commit.isNotEmpty() && date.isNotEmpty()) "${versionName}_${commit}_$date" else versionName)
        })
    }

    /** "language" as language-country, e.g. en-US. */
    fun setAppLanguage(request: JsiRequest) {
        // Splits on every hyphen, so "en-US" passes but "en", "zh-Hant-TW" or "-US" are rejected.
        val language = request.params.optString("language").split("-")
        if (language.size != 2 || language.any { it.isEmpty() }) return request.reject("language is error")
        LocaleUtils.setLocale(activity, language[0], language[1])
        request.resolve()
    }

    fun navigationToActivity(request: JsiRequest) {
        val className = request.params.optString("className").ifEmpty { return request.reject("className is null") }
        // Params become extras and the class is looked up in this app's own package.
        activity.startActivity(AppInfoPlugin.jsObjectToIntent(request.params, Intent()).setClassName(activity.packageName, className))
        request.resolve()
        if (request.params.optBoolean("isFinish")) activity.finish()
    }

    fun navigationResult(request: JsiRequest) {
        // Params become the result extras for the screen that started this one; finish delivers
        // them.
        activity.setResult(Activity.RESULT_OK, AppInfoPlugin.jsObjectToIntent(request.params, Intent()))
        request.resolve()
        activity.finish()
    }

    fun shareToApp(request: JsiRequest) {
        val params = request.params
        val targetPackage = params.optString("target_package").ifEmpty { null }
        // Unless share_type is share_more in any case, a target package must be given and
        // installed; an empty target_package counts as none.
        if (!params.optString("share_type").equals("share_more", ignoreCase = true) &&
            (targetPackage == null || !ShareFileHelper.isPackageInstalled(activity, targetPackage))
        ) return request.reject("share_app_no_exist")
        // Takes the file uri, or null for text only; the launch function records the request in
        // pendingShare before starting, so the result callback can answer it.
        val share = { uri: Uri? ->
            AppInfoPlugin.jumpToShareApp(activity, request::reject, { pendingShare = request; shareLauncher!!.launch(it) },
                params.optString("text").ifEmpty { null }, uri, params.optString("target_action").ifEmpty { null }, targetPackage)
        }
        val photoUrl = params.optString("photo_url")
        val base64 = params.optString("base64_str")
        // Source order: photo_url first, then base64_str, else text alone.
        when {
            photoUrl.isNotEmpty() -> {
                // Extension from the URL; the name is checked before any download.
                val fileName = "temp.${ShareFileHelper.getFileExtension(photoUrl)}"
                if (!AppInfoPlugin.isPlainFileName(fileName)) return request.reject("file_name_invalid")
                // The body is written to the share file and sharing resumes on the UI thread; a
                // failed download rejects "img_download_fail".
                NetworkManager.downloadFile(photoUrl, onSuccess = { body ->
                    val file = ShareFileHelper.getShareFile(activity, fileName)
                    body.use { file.writeBytes(it.bytes()) }
                    activity.runOnUiThread { share(uriOf(file)) }
                }, onError = { request.reject("img_download_fail") })
            }
            base64.isNotEmpty() -> {
                // photo_format defaults to jpg, e.g. "png" gives temp.png.
                val fileName = "temp.${params.optString("photo_format").ifEmpty { "jpg" }}"
                if (!AppInfoPlugin.isPlainFileName(fileName)) return request.reject("file_name_invalid")
                share(uriOf(ShareFileHelper.saveBase64File(activity, base64, fileName)))
            }
            else -> share(null)
        }
    }

    /**
     * getUriForFile needs a FileProvider declared under this authority, the package name plus
     * ".fileprovider".
     */
    private fun uriOf(file: File): Uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
}
