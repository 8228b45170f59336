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

    /** String, Int, Boolean, Long and Double params become extras of the same name. */
    private fun extras(params: JSONObject, intent: Intent): Intent {
        for (key in params.keys()) {
            when (val value = params.opt(key)) {
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
            }
        }
        return intent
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
            put("realVersionName", if (commit.isNotEmpty() && date.isNotEmpty()) "${versionName}_${commit}_$date" else versionName)
        })
    }

    /** "language" as language-country, e.g. en-US. */
    fun setAppLanguage(request: JsiRequest) {
        val language = request.params.optString("language").split("-")
        if (language.size != 2 || language.any { it.isEmpty() }) return request.reject("language is error")
        LocaleUtils.setLocale(activity, language[0], language[1])
        request.resolve()
    }

    fun navigationToActivity(request: JsiRequest) {
        val className = request.params.optString("className").ifEmpty { return request.reject("className is null") }
        activity.startActivity(extras(request.params, Intent()).setClassName(activity.packageName, className))
        request.resolve()
        if (request.params.optBoolean("isFinish")) activity.finish()
    }

    fun navigationResult(request: JsiRequest) {
        activity.setResult(Activity.RESULT_OK, extras(request.params, Intent()))
        request.resolve()
        activity.finish()
    }

    fun shareToApp(request: JsiRequest) {
        val params = request.params
        val targetPackage = params.optString("target_package").ifEmpty { null }
        if (!params.optString("share_type").equals("share_more", ignoreCase = true) &&
            (targetPackage == null || !ShareFileHelper.isPackageInstalled(activity, targetPackage))
        ) return request.reject("share_app_no_exist")
        val share = { uri: Uri? -> share(request, params.optString("text").ifEmpty { null }, uri, params.optString("target_action").ifEmpty { null }, targetPackage) }
        val photoUrl = params.optString("photo_url")
        val base64 = params.optString("base64_str")
        when {
            photoUrl.isNotEmpty() -> {
                val fileName = plainFileName("temp.${ShareFileHelper.getFileExtension(photoUrl)}") ?: return request.reject("file_name_invalid")
                NetworkManager.downloadFile(photoUrl, onSuccess = { body ->
                    val file = ShareFileHelper.getShareFile(activity, fileName)
                    body.use { file.writeBytes(it.bytes()) }
                    activity.runOnUiThread { share(uriOf(file)) }
                }, onError = { request.reject("img_download_fail") })
            }
            base64.isNotEmpty() -> {
                val fileName = plainFileName("temp.${params.optString("photo_format").ifEmpty { "jpg" }}") ?: return request.reject("file_name_invalid")
                share(uriOf(ShareFileHelper.saveBase64File(activity, base64, fileName)))
            }
            else -> share(null)
        }
    }

    /** The name when it names a file in the share folder itself (no path), else null. */
    private fun plainFileName(name: String) = name.takeIf { it != "." && it != ".." && File(it).name == it }

    private fun uriOf(file: File): Uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)

    /** To the target app when it handles the share, else to the system share panel. */
    private fun share(request: JsiRequest, text: String?, imageUri: Uri?, targetAction: String?, targetPackage: String?) {
        if (imageUri == null && text.isNullOrEmpty()) return request.reject("uri and text is null")
        val intent = Intent(targetAction ?: Intent.ACTION_SEND).setPackage(targetPackage)
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        if (imageUri == null) {
            intent.type = "text/plain"
        } else {
            intent.setDataAndType(imageUri, "image/*").putExtra(Intent.EXTRA_STREAM, imageUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        pendingShare = request
        if (targetPackage == null || intent.resolveActivity(activity.packageManager) == null) {
            shareLauncher!!.launch(Intent.createChooser(intent.setPackage(null).setAction(Intent.ACTION_SEND), ""))
        } else {
            shareLauncher!!.launch(intent)
        }
    }
}
