/*
 * Decodes Base64 content into files kept inside a "share" folder under the app's private files
 * directory, and offers small helpers for file extensions, manifest metadata and package presence
 * checks. saveBase64File gets its target path from getShareFile before writing.
 */
package app.share

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

object ShareFileHelper {

    fun saveBase64File(activity: Activity, base64: String, displayName: String): File {
        val tempFile = getShareFile(activity, displayName)

        // Malformed Base64 throws IllegalArgumentException here, after the folder exists but
        // before the target file is opened.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        ByteArrayInputStream(bytes).use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(out = output)
            }
        }

        return tempFile
    }

    fun getShareFile(activity: Activity, displayName: String): File {
        val baseDir = File(activity.filesDir, "share")
        baseDir.mkdirs()

        val baseCanonical = baseDir.canonicalFile
        val target = File(baseCanonical, displayName).canonicalFile
        // Requiring the separator rejects names resolving to the folder itself (empty name) or
        // outside it, such as "../x".
        if (!target.path.startsWith(baseCanonical.path + File.separator)) {
            throw IllegalArgumentException("Invalid file name: $displayName")
        }

        return target
    }

    fun getFileExtension(fileName: String): String {
        val parts = fileName.split('.')

        // "archive.tar.gz" gives "gz", while "name." gives an empty string.
        if(parts.size > 1)
            return parts.last()

        return ""
    }

    fun readMetaDataString(context: Context, key: String): String {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A missing key or metadata bundle yields an empty string, and non-string values are
        // converted with toString.
        return appInfo.metaData?.get(key)?.toString() ?: ""
    }

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        // Any exception, including the one thrown for an unknown package, becomes false.
        return runCatching { context.packageManager.getPackageInfo(packageName, 0) }.isSuccess
    }
}
