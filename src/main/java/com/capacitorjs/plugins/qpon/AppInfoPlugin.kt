/*
 * Exposes native app functions to the web page through Capacitor: app and version info, the stored
 * user-agreement flag, locale change, activity and fragment navigation, leaving the app, and
 * sharing text or images. Sharing takes one of three image sources (a downloaded URL, a Base64
 * string, or none). Each image is written to a file and exposed through a FileProvider URI before
 * it reaches the companion jumpToShareApp, which starts either a named target app or the system
 * chooser. The share screen is started for a result with request code 100 after the call is saved,
 * so handleOnActivityResult can settle that saved call. load registers a back-press callback that
 * exitFragment later removes, so load must have run first.
 */
package com.capacitorjs.plugins.qpon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.text.TextUtils
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentManager
import app.share.ShareFileHelper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.quatetec.common.log.AppLog
import com.quatetec.common.network.NetworkManager
import com.quatetec.common.utils.LocaleUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

@CapacitorPlugin(name = "AppInfo", requestCodes = [100])
class AppInfoPlugin : Plugin() {
    companion object {
        private const val TAG = "AppInfoPlugin"

        /**
         * 构建分享的 Intent
         *
         * @param text 文本内容
         * @param imageUri 图片URI
         * @param targetAction 目标操作类型
         * @param targetPackage 目标包名
         * @return 分享Intent
         */
        private fun buildShareIntent(
            text: String?,
            imageUri: Uri?,
            targetAction: String?,
            targetPackage: String?,
        ): Intent {
            val intent = Intent()
            // 添加文本内容
            if (!text.isNullOrEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, text)
            }
            // 添加图片内容
            if (imageUri == null) {
                // With no image the intent is typed as plain text even when the text is empty;
                // jumpToShareApp rejects the case where both are missing before this is reached.
                intent.setType("text/plain")
            } else {
                intent.setType("image/*")
                intent.putExtra(Intent.EXTRA_STREAM, imageUri)
                // Calling setData alone would clear the type, so setDataAndType reuses the type
                // just set while putting the URI in data, where the read-grant flag below applies
                // to it.
                intent.setDataAndType(imageUri, intent.getType())
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // 设置目标操作
            if (targetAction != null) {
                // A null action leaves the intent without one; jumpToSystemSharePanel replaces the
                // action with ACTION_SEND in any case.
                intent.setAction(targetAction)
            }
            // 设置目标包名
            if (targetPackage != null) {
                intent.setPackage(targetPackage)
            }
            return intent
        }

        /**
         * File(name).name strips everything up to the last separator, so 'a/b.jpg' yields 'b.jpg'
         * and fails while 'temp.jpg' passes. '.' and '..' have no separator but still name
         * directories, so they are refused separately.
         */
        internal fun isPlainFileName(name: String): Boolean {
            return name.isNotEmpty() && name != "." && name != ".." && File(name).name == name
        }

        /** The params of a call (String, Int, Boolean, Long and Double values) as extras of the same names. */
        internal fun jsObjectToIntent(jsObject: JSONObject, intent: Intent): Intent {
            val keys = jsObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                try {
                    // Values other than these five types, such as nested objects, arrays or
                    // JSONObject.NULL, are skipped silently. Numbers keep the boxed type the JSON
                    // parser produced, so 3 becomes an Int extra and 3.0 a Double extra.
                    val value = jsObject[key]
                    if (value is String) {
                        intent.putExtra(key, value)
                    } else if (value is Int) {
                        intent.putExtra(key, value)
                    } else if (value is Boolean) {
                        intent.putExtra(key, value)
                    } else if (value is Long) {
                        intent.putExtra(key, value)
                    } else if (value is Double) {
                        intent.putExtra(key, value)
                    }
                } catch (_: JSONException) {
                    // do nothing
                }
            }
            // The same intent that was passed in is returned after being mutated, so callers may
            // use either reference.
            return intent
        }

        /**
         * 跳转到指定应用分享
         *
         * @param activity the sharing screen (the page's or the React Native one)
         * @param reject answers the call with an error
         * @param start starts the share screen for a result
         * @param text 分享文本内容
         * @param imageUri 分享图片URI
         * @param targetAction 目标操作类型
         * @param targetPackage 目标应用包名
         */
        internal fun jumpToShareApp(
            activity: Activity,
            reject: (String) -> Unit,
            start: (Intent) -> Unit,
            text: String?,
            imageUri: Uri? = null,
            targetAction: String? = null,
            targetPackage: String? = null,
        ) {
            // Rejects only when both are missing; an image with empty text, or text with no image,
            // goes ahead.
            if (imageUri == null && TextUtils.isEmpty(text)) {
                reject("uri and text is null")
                return
            }
            AppLog.instance.debug(TAG, "jumpToShareApp-uri:$imageUri")
            val intent = buildShareIntent(text, imageUri, targetAction, targetPackage)
            // An exception from resolving or starting, such as ActivityNotFoundException thrown by
            // start, is caught here so that the fallback below can run.
            val result = runCatching {
                // 如果指定了目标包名，检查应用是否安装
                if (
                    targetPackage.isNullOrEmpty() || intent.resolveActivity(activity.packageManager) == null
                ) {
                    // 应用未安装或无法处理分享，跳转到系统分享面板
                    AppLog.instance.debug(TAG, "share more to SystemSharePanel")
                    // The chooser is used when there is no target package or no activity can take
                    // the intent; a named package that resolves is started directly.
                    jumpToSystemSharePanel(intent, start)
                } else {
                    AppLog.instance.debug(TAG, "share app: $targetPackage")
                    start(intent)
                }
            }
            if (result.isFailure) {
                AppLog.instance.debug(TAG, "share error to SystemSharePanel")
                // The fallback reuses the same intent, which jumpToSystemSharePanel strips of its
                // package so it can reach any share target. An exception thrown there is not
                // caught and reaches the caller.
                jumpToSystemSharePanel(intent, start)
            }
        }

        /**
         * 跳转到系统分享面板
         *
         * @param intent 包含分享数据的原始Intent
         * @param start starts the share screen for a result
         */
        private fun jumpToSystemSharePanel(intent: Intent, start: (Intent) -> Unit) {
            // 清除包名设置，使用通用分享操作
            intent.setPackage(null)
            // The intent is changed in place, so any target action is replaced by ACTION_SEND and
            // the chooser lists apps that accept a send of the intent's type.
            intent.setAction(Intent.ACTION_SEND)
            // 创建系统分享选择器
            val chooser = Intent.createChooser(intent, "")
            // 启动系统分享面板
            chooser?.let { start(it) }
                ?: start(intent)
        }
    }

    /**
     * Set in load. exitFragment calls remove on it, which throws
     * UninitializedPropertyAccessException if load has not run.
     */
    lateinit var callback: OnBackPressedCallback

    /**
     * Downloads the image, writes it under fileName to the file ShareFileHelper supplies, and
     * turns that file into a content URI through the '<package>.fileprovider' authority. A
     * download error rejects the call with img_download_fail.
     */
    private fun downloadFile(
        call: PluginCall,
        photoUrl: String,
        fileName: String,
        text: String?,
        targetAction: String?,
        targetPackage: String?,
    ) {
        NetworkManager.downloadFile(photoUrl, onSuccess = { responseBody ->
            val imageFile = ShareFileHelper.getShareFile(activity, fileName)
            responseBody.use {
                // The whole body is read into memory with bytes() and written at once; use closes
                // both the body and the stream even if writing fails.
                val fos = FileOutputStream(imageFile)
                fos.use { fos ->
                    fos.write(responseBody.bytes())
                }
            }
            val photoUri =
                FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".fileprovider",
                    imageFile
                )
            activity.runOnUiThread {
                // runOnUiThread moves the share onto the main thread whatever thread delivers
                // onSuccess; on this path the call is settled later by the share result, not here.
                if (photoUri != null) {
                    jumpToShareApp(call, text, photoUri, targetAction, targetPackage)
                } else {
                    call.reject("photo_uri_is_null")
                }
            }
        }, onError = { _ ->
            call.reject("img_download_fail")
        })
    }

    /**
     * Reads an application-level manifest meta-data entry by name and stringifies it, so an
     * integer value becomes its decimal text. A missing bundle or key gives an empty string.
     */
    private fun getMetaData(metaDataName: String): String {
        val applicationInfo =
            context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
        val metaDataValue = applicationInfo.metaData?.get(metaDataName)
        return if (metaDataValue != null) metaDataValue.toString() else ""
    }

    private fun getRealVersionName(versionName: String): String {
        val versionCommit: String = getMetaData("versionCommit")
        val versionDate: String = getMetaData("versionDate")
        var realVersionName: String = versionName
        // The suffix is added only when both values exist: '1.2.0' with commit 'c1' and date 'd1'
        // becomes '1.2.0_c1_d1'. If either is empty, the name is returned unchanged.
        if (versionCommit.isNotEmpty() && versionDate.isNotEmpty()) {
            realVersionName = "${versionName}_${versionCommit}_${versionDate}"
        }
        return realVersionName
    }

    /** Shares as jumpToShareApp does, answering this call when the share screen returns. */
    private fun jumpToShareApp(call: PluginCall, text: String?, imageUri: Uri?, targetAction: String?, targetPackage: String?) =
        jumpToShareApp(activity, call::reject, { intent ->
            saveCall(call)
            // saveCall keeps the call alive past this method so that handleOnActivityResult can
            // settle it; 100 matches the request code declared in the plugin annotation.
            activity?.startActivityForResult(intent, 100)
        }, text, imageUri, targetAction, targetPackage)

    /**
     * requestCode is not checked, so any activity result routed to this plugin settles the saved
     * call: OK resolves, CANCELED rejects with share_cancel, and any other code rejects with
     * share_fail. With no saved call, nothing happens.
     */
    override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                savedCall?.resolve()
            }
            Activity.RESULT_CANCELED -> {
                savedCall?.reject("share_cancel")
            }
            else -> {
                savedCall?.reject("share_fail")
            }
        }
    }

    override fun load() {
        callback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // With a backButton listener, the page is told whether the WebView has history
                    // and a DOM event is fired on document. If there is history, the press ends
                    // here and navigation is left to the page.
                    if (hasListeners("backButton")) {
                        val canGoBack = bridge.webView.canGoBack()
                        val data = JSObject().apply { put("canGoBack", bridge.webView.canGoBack()) }
                        notifyListeners("backButton", data, true)
                        bridge.triggerJSEvent("backButton", "document")
                        if (canGoBack) {
                            return
                        }
                    }
                    // Reached when there is no listener or the WebView has no history. While
                    // disabled, this callback is skipped and the press goes to the next handler or
                    // to the activity's default.
                    try {
                        // Temporarily disable the callback so it doesn't recurse
                        isEnabled = false
                        // by default the system should do "back button" action aka exit the app
                        activity.onBackPressedDispatcher.onBackPressed()
                    } finally {
                        // re-enable the callback so it future calls to exit the app.
                        isEnabled = true
                    }
                }
            }
        // Passing the activity as lifecycle owner ties the callback to it, so the dispatcher drops
        // the callback when the activity is destroyed.
        activity
            .onBackPressedDispatcher
            .addCallback(activity, callback)
    }

    @PluginMethod
    fun exitActivity(call: PluginCall) {
        AppLog.instance.info(TAG, "exitActivity")
        bridge.activity.finish()
        call.resolve()
    }

    @PluginMethod
    fun exitApp(call: PluginCall) {
        val activityName = activity.javaClass.simpleName
        // Decides by simple class name only. Any activity not named MainActivity is just finished;
        // MainActivity finishes every activity in its task affinity and then kills the process.
        if (activityName != "MainActivity") {
            activity.finish()
        } else {
            ActivityCompat.finishAffinity(activity)
            val pid: Int = Process.myPid()
            Process.killProcess(pid)
            call.resolve()
        }
    }

    @PluginMethod
    fun exitFragment(call: PluginCall) {
        val fragmentManager: FragmentManager = bridge.activity.supportFragmentManager
        // Fragment transactions must run on the main thread, so the back-stack check and pop are
        // posted there and the call is settled inside.
        bridge.activity.runOnUiThread {
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
                // After the pop, back presses no longer reach this plugin's handler, and nothing
                // in this class registers it again.
                callback.remove()
                call.resolve()
            } else {
                call.reject("Back stack is empty, cannot pop.")
            }
        }
    }

    @PluginMethod
    fun getAppInfo(call: PluginCall) {
        val data = JSObject()
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val appInfo = context.applicationInfo
            // A label given as a resource is resolved in the current locale; otherwise the raw
            // label text is used.
            val appName =
                if (appInfo.labelRes == 0) {
                    appInfo.nonLocalizedLabel.toString()
                } else {
                    context.getString(appInfo.labelRes)
                }
            data.put("name", appName)
            data.put("id", packageInfo.packageName)
            // The long version code, which on newer platforms also carries the major version code
            // in its upper bits.
            data.put("versionCode", PackageInfoCompat.getLongVersionCode(packageInfo))
            data.put("versionName", packageInfo.versionName)
            data.put("realVersionName", getRealVersionName(packageInfo.versionName ?: ""))
            AppLog.instance.info(TAG, data.toString())
            call.resolve(data)
        } catch (_: Exception) {
            // Any failure in the lookups above rejects the call with this one message, and no
            // partial data is returned.
            call.reject("Unable to get App Info")
        }
    }

    @PluginMethod
    fun getUserAgreement(call: PluginCall) {
        try {
            // Reads the flag from a private preferences file; nothing in this class writes it.
            val sp =
                context.getSharedPreferences(
                    "CapWebViewSettings",
                    Context.MODE_PRIVATE
                )
            val isAgree =
                sp.getBoolean("KEY_USER_AGREEMENT_AGREE", false) // 默认是false，表示未同意
            val response = JSObject()
            response.put("isAgree", isAgree)
            call.resolve(response)
        } catch (e: Exception) {
            call.reject("Failed to get user agreement status")
        }
    }

    @PluginMethod
    fun navigationResult(call: PluginCall) {
        val activity: Activity = getActivity()
        // finish前添加携带数据
        val intent = Intent()
        // Every supported param of the call is copied as an extra and handed back as an OK result
        // to the activity that started this one, before this one finishes.
        activity.setResult(Activity.RESULT_OK, jsObjectToIntent(call.data, intent))
        activity.finish()
    }

    @PluginMethod
    fun navigationToActivity(call: PluginCall) {
        val keyClassName = "className"
        val className = call.getString(keyClassName)
        if (className.isNullOrEmpty()) {
            call.reject("className is null")
            return
        }
        val keyIsFinish = "isFinish"
        val isFinish = call.getBoolean(keyIsFinish)
        val activity = getActivity()
        // All call params, including className and isFinish, travel along as extras.
        val intent = jsObjectToIntent(call.data, Intent())
        // className is combined with this app's package, so it must be the fully qualified name of
        // an activity inside this app.
        intent.setClassName(activity.packageName, className)
        activity.startActivity(intent)
        call.resolve()
        // A missing or false isFinish keeps the current activity open; the call is resolved before
        // any finish.
        if (isFinish == true) {
            activity.finish()
        }
    }

    @PluginMethod
    fun setAppLanguage(call: PluginCall) {
        val keyLanguage = "language"
        // Expects exactly language-region with both parts non-empty. For example, 'en-US' gives
        // setLocale(activity, 'en', 'US'), while 'en', 'zh-Hans-CN' and '-US' are rejected.
        val language = call.getString(keyLanguage)?.split("-")
        if (language != null && language.size == 2 && language.all { it.isNotEmpty() }) {
            LocaleUtils.setLocale(activity, language[0], language[1])
            call.resolve()
        } else {
            call.reject("language is error")
        }
    }

    @PluginMethod
    fun shareToApp(call: PluginCall) {
        AppLog.instance.debug(TAG, "shareToApp:${call.data}")
        val keyShareType = "share_type"
        val targetType = call.getString(keyShareType)

        val keyTargetPackage = "target_package"
        val targetPackage = call.getString(keyTargetPackage)

        // 检查目标包是否存在（如果不是分享更多）
        if (!targetType.equals("share_more", ignoreCase = true)) {
            if (targetPackage.isNullOrEmpty() ||
                !ShareFileHelper.isPackageInstalled(activity, targetPackage)
            ) {
                call.reject("share_app_no_exist")
                return
            }
        }

        val keyTargetAction = "target_action"
        val targetAction = call.getString(keyTargetAction)
        val keyContent = "text"
        val text = call.getString(keyContent)
        val keyBase64 = "base64_str"
        val base64 = call.getString(keyBase64) ?: ""
        val keyPhotoUrl = "photo_url"
        val photoUrl = call.getString(keyPhotoUrl)
        val keyPhotoFormat = "photo_format"
        val photoFormat = call.getString(keyPhotoFormat)
        // Image sources take a fixed priority: photo_url first, then base64_str, then text alone.
        // photo_format is used only for Base64.
        if (!photoUrl.isNullOrEmpty()) {
            // 处理URL图片
            val fileExt = ShareFileHelper.getFileExtension(photoUrl)
            // The extension comes from the URL, so an extension that contains a separator makes
            // the name fail isPlainFileName and the call is rejected.
            val fileName = "temp.$fileExt"
            if (!isPlainFileName(fileName)) {
                call.reject("file_name_invalid")
                return
            }
            downloadFile(call, photoUrl, fileName, text, targetAction, targetPackage)
        } else if (!TextUtils.isEmpty(base64)) {
            // 处理Base64图片
            val fileName = "temp.${photoFormat ?: "jpg"}"
            // photo_format defaults to jpg, so 'png' gives temp.png, while '../x' gives
            // 'temp.../x', whose last segment differs and is refused.
            if (!isPlainFileName(fileName)) {
                call.reject("file_name_invalid")
                return
            }
            val file = ShareFileHelper.saveBase64File(activity, base64, fileName)
            // A null file from saveBase64File rejects the call; otherwise the share goes ahead on
            // this thread, with no download step.
            if (file != null) {
                val photoUri =
                    FileProvider.getUriForFile(
                        activity,
                        activity.packageName + ".fileprovider",
                        file
                    )
                jumpToShareApp(call, text, photoUri, targetAction, targetPackage)
            } else {
                call.reject("photoUri_is_null")
            }
        } else {
            // 无图片分享
            jumpToShareApp(call, text, null, targetAction, targetPackage)
        }
    }

    @PluginMethod
    fun startMainActivity(call: PluginCall) {
        val intent = Intent()
        // Starts the app's main activity by its fully qualified name within this package. The
        // current activity stays open and the call resolves at once.
        intent.setClassName(activity.packageName, "com.quatetec.platform.MainActivity")
        ContextCompat.startActivity(activity, intent, null)
        call.resolve()
    }
}
