/*
 * saveImage validates the data URL, decodes its Base64 and writes it through MediaStoreHelper.
 * Below API 29 without the storage permission it parks the request in pending and launches the
 * prompt that attach registered; a grant reruns saveImage, a refusal rejects "4". attach must have
 * run before that point.
 */
package com.quatetec.platform.rn.jsi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.files.MediaStoreHelper
import org.json.JSONObject

/**
 * Saves a Base64 data-URL image ({"imageData"}) to the album through MediaStoreHelper, as the
 * AppGallery plugin does. Rejections carry its codes: "1" no data, "2" not saved, "3" not an image,
 * "4" no permission.
 */
class AppGalleryJsi(private val activity: AppCompatActivity) {
    private var launcher: ActivityResultLauncher<String>? = null
    /**
     * One request at a time; a second save before the answer takes its place.
     */
    private var pending: JsiRequest? = null

    fun attach(activity: AppCompatActivity) {
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val request = pending ?: return@registerForActivityResult
            // Cleared before the retry so the retry can park the request again.
            pending = null
            if (granted) saveImage(request) else request.reject("4")
        }
    }

    fun saveImage(request: JsiRequest) {
        // Before API 29 writing to the shared album needs the storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pending = request
            return launcher!!.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val imageData = request.params.optString("imageData").ifEmpty { return request.reject("1") }
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (!folder.exists() && !folder.mkdirs()) return request.reject("2")
        val extension = MediaStoreHelper.getImageExtension(imageData) ?: return request.reject("3")
        // Decodes what follows the first comma, the part after "base64,"; malformed Base64 throws
        // and becomes "3".
        val bytes = runCatching { Base64.decode(imageData.substring(imageData.indexOf(',') + 1), Base64.DEFAULT) }.getOrNull()
            ?: return request.reject("3")
        val saved = runCatching {
            // Named by the current epoch milliseconds and the extension, e.g. "<millis>.png"; an
            // exception or a null uri both give "2".
            bytes.inputStream().use { MediaStoreHelper.insertImage(it, activity.application, "${System.currentTimeMillis()}.$extension", null) }
        }.getOrNull()
        if (saved == null) request.reject("2") else request.resolve(JSONObject().put("result", true))
    }
}
