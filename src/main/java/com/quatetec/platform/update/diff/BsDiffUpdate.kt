/*
 * Downloads a base package and a binary patch into the app's files directory, merges them with
 * BsDiffUtils into a package for the target version, and reports each stage to TrackManager.
 * handleBsDiff validates the "patchs" JSON object and decides whether a new base is needed by
 * comparing versions with the first zip already stored locally. It then runs both downloads at
 * once on an IO coroutine and calls mergePatch only when both report success. mergePatch hands the
 * merged file to the success callback, and every failure path goes through reportError, which
 * always invokes the error callback.
 */
package com.quatetec.platform.update.diff

import android.content.Context
import callback.UnitCallback
import com.quatetec.common.network.NetworkClient
import com.quatetec.common.track.TrackManager
import com.quatetec.common.utils.NetworkUtils
import device.DeviceUtils
import logging.Logger
import tracking.TrackEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each call to handleBsDiff starts its own IO coroutine, so several calls can touch the same files
 * directory at the same time.
 */
class BsDiffUpdate(val ctx: Context) {

    /**
     * Orders versions by their integer parts, compared one position at a time.
     */
    class Version(private val version: String) : Comparable<Version> {
        /**
         * Any part that is not an integer makes toInt throw while the object is being built, so
         * callers that construct a Version are exposed to that exception.
         */
        private val parts: List<Int> = version.split(*charArrayOf()).map { it.toInt() }

        override fun compareTo(other: Version): Int {
            // Only the shared prefix is compared part by part. For example, [1,2] against [1,3]
            // returns a negative value at index 1.
            val minLength = min(this.parts.size, other.parts.size)
            for (i in 0 until minLength) {
                if (this.parts[i] != other.parts[i]) {
                    return this.parts[i].compareTo(other.parts[i])
                }
            }
            // When the prefixes are equal, the longer list is greater, so [1,2,0] ranks above
            // [1,2].
            return this.parts.size.compareTo(other.parts.size)
        }

        override fun toString(): String = version
    }

    private fun acceptZipFile(file: File, name: String?): Boolean {
        return name!!.endsWith(ZIP_EXTENSION)
    }

    /**
     * Returns null when the canonical path escapes filesDir, for example with "../x", or when
     * canonicalization throws. This confines every read, write and delete in this class to that
     * directory.
     */
    private fun fileInFilesDir(fileName: String): File? {
        val file = File(ctx.filesDir, fileName)
        return try {
            val basePath = ctx.filesDir.canonicalPath
            val filePath = file.canonicalPath
            // Adding the separator keeps a sibling directory whose name merely starts with the
            // same text from passing the check.
            if (filePath.startsWith(basePath + File.separator)) file else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Logging and tracking happen only for a non-empty message, but the callback is invoked in
     * every case.
     */
    private fun reportError(
        errorMessage: String? = null,
        errCallback: UnitCallback<Unit>
    ) {
        if (!errorMessage.isNullOrEmpty()) {
            Logger.e(logTag, errorMessage)
            TrackManager.trackEvent(
                TrackEvent.create(
                    p = "INCREMENT_MERGE",
                    status = "FAILURE",
                    message = errorMessage
                )
            )
        }
        errCallback.invoke()
    }

    /**
     * Used as the merge tool's error sink. It tracks the message and does not invoke any callback.
     */
    private fun logMergeError(errorMessage: String) {
        TrackManager.trackEvent(
            TrackEvent.create(
                p = "INCREMENT_MERGE",
                status = "FAILURE",
                message = errorMessage
            )
        )
    }

    private fun writeFileBytes(
        bytes: ByteArray,
        fileName: String,
        errCallback: UnitCallback<Unit>
    ) {
        // All failures, including a rejected name and I/O errors, are turned into a reportError
        // call instead of being thrown.
        try {
            val file = fileInFilesDir(fileName)
            if (file == null) {
                reportError("writeZip fail: invalid file name $fileName", errCallback)
                return
            }

            // Ensure the directory structure exists before writing the file
            file.parentFile?.mkdirs()

            FileOutputStream(file).use { it.write(bytes) }
        } catch (t: Throwable) {
            reportError("writeZip fail: ${t.message}", errCallback)
        }
    }

    /**
     * Wraps the callback-based request in a suspension. It resumes with true from onResult and
     * with false from onError.
     */
    private suspend fun fetchAndSave(
        uri: String,
        fileName: String,
        startTime: Long,
        errCallback: UnitCallback<Unit>
    ): Boolean = suspendCoroutine { continuation ->
        NetworkClient.resultReq(
            uri,
            onResult = { response ->
                TrackManager.trackEvent(
                    TrackEvent.create(
                        p = "INCREMENT_DOWNLOAD_PATCH_END",
                        status = "SUCCESS",
                        extra = JSONObject().apply {
                            put("netWorkStatus", NetworkUtils.getNetworkInfoJson(ctx))
                            // startTime is shared by the base and patch downloads, so each
                            // duration is measured from the start of the whole update, not from
                            // that request's own start.
                            put("requestTime", System.currentTimeMillis() - startTime)
                        }
                    )
                )
                writeFileBytes(response.i(), fileName, errCallback)
                continuation.resume(true)
            },
            onError = { t: Throwable ->
                TrackManager.trackEvent(
                    TrackEvent.create(
                        p = "INCREMENT_DOWNLOAD_PATCH_END",
                        status = "FAILURE",
                        message = t.message ?: "",
                        extra = JSONObject().apply {
                            put("netWorkStatus", NetworkUtils.getNetworkInfoJson(ctx))
                            put("requestTime", System.currentTimeMillis() - startTime)
                        }
                    )
                )
                continuation.resume(false)
            }
        )
    }

    fun compareVersions(version1: String, version2: String): Int {
        return Version(version1).compareTo(Version(version2))
    }

    /**
     * Walks the tree recursively and deletes only regular files ending in ".zip". Directories and
     * other files are left in place.
     */
    fun deleteZipFiles(file: File) {
        if (file.isDirectory) {
            // listFiles returns null for an I/O error or a non-directory, and orEmpty turns that
            // into no children.
            for (child in file.listFiles().orEmpty()) {
                deleteZipFiles(child)
            }
        } else if (file.isFile && file.name.endsWith(ZIP_EXTENSION)) {
            file.delete()
        }
    }

    fun getFileNameFromUri(uri: String): String {
        return URI(uri).path.split(*charArrayOf()).last()
    }

    fun listZipFileNames(directory: File): List<String> {
        // A null from listFiles, meaning the path is not a readable directory, becomes an empty
        // list. Each returned name has its extension removed, so "1.2.zip" becomes "1.2".
        val zipFiles = directory.listFiles({ dir, name -> acceptZipFile(dir, name) })
        return zipFiles?.map { it.nameWithoutExtension }?.toList() ?: emptyList()
    }

    /**
     * Besides null and empty, treats the literal text "null" as missing.
     */
    fun isBlankOrNull(value: String?): Boolean =
        value.isNullOrEmpty() || value == "null"

    fun handleBsDiff(
        data: JSONObject,
        sucCallback: (File, String) -> Boolean,
        errCallback: UnitCallback<Unit>
    ) {
        // A missing "patchs" object calls reportError with no message, so only the callback fires
        // and nothing is tracked.
        val patchInfo = data.optJSONObject("patchs") ?: run {
            Logger.i(logTag, "patchs is null")
            reportError(errCallback = errCallback)
            return
        }

        if (DeviceUtils.isSamsungDevice()) {
            reportError("Samsung Device not support", errCallback)
            return
        }

        val baseFile = patchInfo.optString("baseFile")
        val baseVersion = patchInfo.optString("baseVersion")
        val versionName = patchInfo.optString("versionName")
        val downloadUrl = patchInfo.optString("downloadUrl")
        val patchFileName = getFileNameFromUri(downloadUrl)

        if (isBlankOrNull(baseVersion) || isBlankOrNull(versionName) || isBlankOrNull(downloadUrl)) {
            reportError(
                "baseVersion or targetVersion or patchDownloadUrl is null",
                errCallback
            )
            return
        }

        val baseFileName = "$baseVersion$ZIP_EXTENSION"

        val dirFiles = ctx.filesDir
        // File.listFiles does not guarantee any order, so when several zips exist, the first one
        // returned is the one treated as the local base. "0" is used when there is none.
        val newBase = listZipFileNames(dirFiles).getOrElse(0) { "0" }

        // The base package must be downloaded when the local one is older than the patch's base
        val isDownloadBase = Version(baseVersion) > Version(newBase)

        // Everything below runs on an IO thread, so both callbacks and mergePatch run off the
        // caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            val startTime = System.currentTimeMillis()
            TrackManager.trackEvent(
                TrackEvent.create(
                    p = "INCREMENT_DOWNLOAD_PATCH_START",
                    status = "SUCCESS",
                    extra = JSONObject().apply {
                        put("netWorkStatus", NetworkUtils.getNetworkInfoJson(ctx))
                    }
                )
            )

            val baseJob = if (isDownloadBase) {
                // Existing zips are removed before the new base is downloaded. If the base
                // download then fails, no local base remains.
                deleteZipFiles(dirFiles)
                async {
                    fetchAndSave(baseFile, baseFileName, startTime, errCallback)
                }
            } else {
                // An already-completed true keeps the awaitAll destructuring below uniform when no
                // base download is needed.
                async { true }
            }

            val patchJob = async {
                fetchAndSave(downloadUrl, patchFileName, startTime, errCallback)
            }

            // awaitAll returns results in argument order: base first, then patch.
            val (baseSuccess, patchSuccess) = awaitAll(baseJob, patchJob)

            if (!baseSuccess || !patchSuccess) {
                // For example, base true and patch false gives "patch-download and save fail".
                val errorMessage = when {
                    !baseSuccess && !patchSuccess -> "both base and patch download failed"
                    !baseSuccess -> "base-download and save fail"
                    else -> "patch-download and save fail"
                }
                reportError(errorMessage, errCallback)
                return@launch
            }

            mergePatch(
                patchFileName,
                baseFileName,
                versionName,
                sucCallback,
                errCallback
            )
        }
    }

    fun mergePatch(
        patchFileName: String,
        baseFileName: String,
        targetVersion: String,
        sucCallback: (File, String) -> Boolean,
        errCallback: UnitCallback<Unit>
    ) {
        val patchFile = fileInFilesDir(patchFileName)
        val baseFile = fileInFilesDir(baseFileName)
        // The merged output is named "<targetVersion>.zip", which is the same pattern handleBsDiff
        // uses for base files.
        val newFile = fileInFilesDir("$targetVersion$ZIP_EXTENSION")

        if (patchFile == null || baseFile == null || newFile == null) {
            reportError("Invalid patch, base or target file name", errCallback)
            return
        }

        Logger.i(logTag, "$baseFile$patchFile$newFile")

        val startTime = System.currentTimeMillis()
        // The lambda forwards the tool's error messages to tracking and uses !! on each one, so a
        // null message would throw.
        val mergeFlag = BsDiffUtils.patch(
            baseFile.absolutePath,
            patchFile.absolutePath,
            newFile.absolutePath,
            { logMergeError(it!!) }
        )

        // The merge time is tracked with status SUCCESS whether or not the merge succeeded.
        TrackManager.trackEvent(
            TrackEvent.create(
                p = "INCREMENT_MERGE_TIME",
                status = "SUCCESS",
                extra = JSONObject().apply {
                    put("requestTime", System.currentTimeMillis() - startTime)
                }
            )
        )

        if (!mergeFlag) {
            reportError("Patch merge failed", errCallback)
            return
        }

        // A true result is not trusted on its own. The output file must also exist before the
        // patch is discarded.
        if (!newFile.exists()) {
            reportError("Merged new file does not exist: ${newFile.absolutePath}", errCallback)
            return
        }

        // The patch is deleted only after a verified merge, while the base zip is kept.
        patchFile.delete()

        // Whether the result is accepted depends only on the callback's Boolean. False is reported
        // under the checkCrcAndUnzip label.
        val successFlag = sucCallback(newFile, targetVersion)
        if (successFlag) {
            TrackManager.trackEvent(
                TrackEvent.create(
                    p = "INCREMENT_MERGE",
                    status = "SUCCESS",
                    message = "Patch merge successful"
                )
            )
        } else {
            reportError("checkCrcAndUnzip fail: ${newFile.absolutePath}", errCallback)
        }
    }

    companion object {
        const val ZIP_EXTENSION = ".zip"
        /**
         * Mutable, so callers can change the tag used by every log call in this class.
         */
        var logTag = "BsDiffUpdate"
    }
}
