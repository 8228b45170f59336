package com.quatetec.platform.rn.jsi

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Saves a Base64 image ({"imageData"}, a data URL or plain Base64) to the gallery. Rejections carry
 * the AppGallery plugin's codes: "1" no data, "2" not saved, "3" not an image, "4" no permission.
 */
class AppGalleryJsi(private val activity: AppCompatActivity) {
    private var launcher: ActivityResultLauncher<String>? = null
    private var pending: JsiRequest? = null

    fun attach(activity: AppCompatActivity) {
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val request = pending ?: return@registerForActivityResult
            pending = null
            if (granted) saveImage(request) else request.reject("4")
        }
    }

    fun saveImage(request: JsiRequest) {
        // Before API 29 writing to the shared gallery needs the storage permission.
        if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pending = request
            return launcher!!.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val imageData = request.params.optString("imageData").ifEmpty { return request.reject("1") }
        val extension = Regex("^data:image/(\\w+);").find(imageData)?.groupValues?.get(1) ?: return request.reject("3")
        val bytes = runCatching { Base64.decode(imageData.substringAfter(','), Base64.DEFAULT) }.getOrNull() ?: return request.reject("3")
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${System.currentTimeMillis()}.$extension")
            put(MediaStore.Images.Media.MIME_TYPE, "image/$extension")
        }
        val saved = runCatching {
            val resolver = activity.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        }.isSuccess
        if (saved) request.resolve(JSONObject().put("result", true)) else request.reject("2")
    }
}
