/*
 * A Capacitor plugin that writes images from the web layer into the device gallery.
 * captureScreenImageToAlbum renders the WebView into a bitmap on the UI thread, crops the
 * requested rectangle, compresses it to JPEG and passes it to MediaStoreHelper.insertImage.
 * saveImage decodes a base64 image string and inserts it the same way. Before Android Q, saveImage
 * first asks for storage permission, and the permission callback calls saveImage again once it is
 * granted. Failures reject the call with either a short message or one of the companion string
 * codes.
 */
package com.capacitorjs.plugins.qpon

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.os.Build
import android.os.Environment
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.quatetec.common.log.AppLog
import app.files.MediaStoreHelper
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.FutureTask

@CapacitorPlugin(
  name = "AppGallery",
  permissions =
    [
      Permission(
        strings = [Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        alias = "storage",
      ),
    ],
)
class AppGalleryPlugin : Plugin() {
  /**
   * The string codes are sent as rejection messages so the web side can tell the causes of a
   * saveImage failure apart.
   */
  companion object {
    const val SUCCESS = "0"
    const val IMAGE_DATA_NOT_EXIST = "1" //ビットマップ不存在
    const val IMAGE_DATA_NO_SAVE = "2" //保存不了
    const val IMAGE_DATA_PARSER_ERR = "3" //解析失败
    const val IMAGE_DATA_NO_PERMISSION = "4" //没有权限
    private const val TAG = "AppGalleryPlugin"
    private const val KEY_IMAGE_DATA = "imageData"
    private const val ALIAS_STORAGE = "storage"
  }

  /**
   * Capacitor calls this after the permission dialog that saveImage opens. It checks the alias
   * again and then retries saveImage with the same call, which now gets past the permission check.
   */
  @PermissionCallback
  private fun saveGalleryPermissionsCallback(call: PluginCall) {
    if (getPermissionState(ALIAS_STORAGE) == PermissionState.GRANTED) {
      AppLog.instance.info(TAG, "saveGalleryPermissionsCallback")
      saveImage(call)
    } else {
      call.reject(IMAGE_DATA_NO_PERMISSION)
    }
  }

  @Throws(IOException::class)
  @PluginMethod
  fun captureScreenImageToAlbum(call: PluginCall) {
    val picture: Picture?
    val x = call.getInt("x") ?: -1
    val y = call.getInt("y") ?: -1
    val width = call.getInt("width") ?: -1
    val height = call.getInt("height") ?: -1

    // A missing parameter defaults to -1, so it is rejected here; an explicit -1 is rejected the
    // same way.
    if (x == -1 || y == -1 || width == -1 || height == -1) {
      call.reject("params error")
      return
    }
    // WebView methods must run on the UI thread; plugin methods run on Capacitor's plugin thread.
    picture = FutureTask { bridge?.webView?.capturePicture() }.also { activity.runOnUiThread(it) }.get()
    if (picture == null) {
      call.reject("capturePicture error")
      return
    }
    // The bitmap covers the full size of the captured picture; RGB_565 has no alpha and uses 2
    // bytes per pixel.
    val bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565)
    picture.draw(Canvas(bitmap))

    // Keeps the crop inside the bitmap so the createBitmap call below cannot get out-of-range
    // arguments. For example, with a bitmap 1080 wide, x=100 and width=1000 give 1100 > 1080, so
    // the call is rejected.
    if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > bitmap.width || y + height > bitmap.height) {
      call.reject("params error")
      return
    }
    val cropped = Bitmap.createBitmap(bitmap, x, y, width, height)
    val byteArrayOutputStream = ByteArrayOutputStream()
    if (cropped.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)) {
      val result = kotlin.runCatching {
        ByteArrayInputStream(byteArrayOutputStream.toByteArray()).use {
          MediaStoreHelper.insertImage(it, activity.application, "${System.currentTimeMillis()}.jpg", null)
        }
      }
      // Both a null result and an exception from insertImage end up as "save fail".
      if (result.getOrNull() == null) {
        call.reject("save fail")
      } else {
        call.resolve(JSObject().put("result", true))
      }
    } else {
      call.reject("compress image err")
    }

    byteArrayOutputStream.close()
  }

  /*保存图片到本地相册
   */
  @PluginMethod
  fun saveImage(call: PluginCall) {
    //保存图片

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState(ALIAS_STORAGE) != PermissionState.GRANTED) {
      // From Android Q on, no runtime permission is requested here. The callback name must match
      // saveGalleryPermissionsCallback exactly.
      requestPermissionForAlias(ALIAS_STORAGE, call, "saveGalleryPermissionsCallback")
      return
    }

    val imageDataStr = call.getString(KEY_IMAGE_DATA)
    if (imageDataStr == null) {
      call.reject(IMAGE_DATA_NOT_EXIST)
      return
    } else {
      //判断当前存储路径
      val folder = Environment
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
      //存储路径不存在，新建
      if (!folder.exists() && !folder.mkdirs()) {
        call.reject(IMAGE_DATA_NO_SAVE)
        return
      }
      // A null extension means the data string could not be recognised as an image, so decoding is
      // not attempted.
      val extension = MediaStoreHelper.getImageExtension(imageDataStr)

      if (extension == null) {
        call.reject(IMAGE_DATA_PARSER_ERR)
        return
      }
      val imgName = "${System.currentTimeMillis()}.$extension"
      // Keeps only the text after the first comma; "data:image/png;base64,AAAA" becomes "AAAA".
      // With no comma, indexOf gives -1, so substring(0) keeps the whole string.
      val data =
        kotlin.runCatching { Base64.decode(imageDataStr.substring(imageDataStr.indexOf(',') + 1), Base64.DEFAULT) }
          .getOrNull()
      if (data == null) {
        call.reject(IMAGE_DATA_PARSER_ERR)
        return
      }
      val result = try {
        ByteArrayInputStream(data).use {
          MediaStoreHelper.insertImage(it, activity.application, imgName, null)
        } ?: run {
          call.reject(IMAGE_DATA_NO_SAVE)
          return
        }
      } catch (e: Exception) {
        call.reject(IMAGE_DATA_NO_SAVE)
        return
      }
      //返回成功结果
      AppLog.instance.info(TAG, "saveImage,true")
      call.resolve(JSObject().put("result", true))
    }
  }
}
