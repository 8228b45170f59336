/*
 * Two paths: from API 29 a pending MediaStore row filled through its stream; before that a file in
 * public Pictures registered by path.
 */
package app.files

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.InputStream

/** Puts images into the shared Pictures collection of MediaStore (the album). */
object MediaStoreHelper {
    /**
     * For example, "data:image/svg+xml;base64,..." gives "svg+xml"; only a prefix at the very
     * start matches.
     */
    private val dataUrlPrefix = Regex("^data:image/([a-zA-Z0-9.+-]+);base64,")

    /** The image type named by a "data:image/<ext>;base64," prefix, or null without one. */
    fun getImageExtension(imageData: String): String? = dataUrlPrefix.find(imageData)?.groupValues?.get(1)

    /**
     * Copies [input] into a new image named [displayName] in Pictures and returns its content uri,
     * or null when MediaStore gives no row or no stream.
     */
    fun insertImage(input: InputStream, context: Context, displayName: String, description: String?): Uri? {
        val resolver = context.contentResolver
        val extension = displayName.substringAfterLast('.', "")
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            // The platform map turns "png" into "image/png"; an unknown extension falls back to
            // "image/<ext>".
            put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/$extension")
            put(MediaStore.Images.Media.DESCRIPTION, description)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // IS_PENDING 1 keeps the row hidden from other apps until the bytes are in and the
            // update below sets it to 0.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            // Without a stream the row just inserted is deleted, so no empty entry stays in the
            // album.
            val out = resolver.openOutputStream(uri) ?: return null.also { resolver.delete(uri, null, null) }
            out.use { input.copyTo(it) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            return uri
        }
        // Before API 29 the bytes go to a real file, replacing any of that name, then the row
        // points at it through DATA.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), displayName)
        file.outputStream().use { input.copyTo(it) }
        @Suppress("DEPRECATION")
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }
}
