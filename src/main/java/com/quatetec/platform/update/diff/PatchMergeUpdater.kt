/*
 * Downloads a base archive and a patch, then merges them with BsDiffUtils into a new versioned zip
 * in the app's files directory. startDiffUpdate validates the "patchs" JSON and decides whether
 * the base must be fetched by comparing its version with a local zip name. It then runs both
 * downloads concurrently on an IO coroutine. requestDownload turns the callback-based
 * NetworkManager call into a suspend call, and writeZip stores the bytes. When both downloads
 * succeed, mergePatch hashes the inputs, patches, deletes the patch and hands the result to
 * sucCallback; failures are reported through reportMergeResult, which logs, tracks and invokes
 * errCallback.
 */
package com.quatetec.platform.update.diff

import android.content.Context
import app.host.FileHasher
import app.host.SamsungDeviceCheck
import com.quatetec.common.log.AppLog
import com.quatetec.common.network.NetworkManager
import com.quatetec.common.track.EventTracker
import com.quatetec.common.utils.NetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import tracking.EventBuilder
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The context supplies filesDir for every file path and the network state that is attached to
 * tracking events.
 */
class PatchMergeUpdater(private val context: Context) {
    fun getContext():Context{
        return context;
    }
    companion object {
        private var TAG  = "BsDiffUpdate";

        /**
         * Passed to BsDiffUtils.patch as its failure reporter; a null message throws at the !!
         * before anything is tracked.
         */
        private fun logMergeFailure(message: String?) {
            EventTracker.track(
                EventBuilder.build(
                    null,
                    "INCREMENT_MERGE",
                    "FAILURE",
                    message!!,
                    null
                )
            )
        }
    }
    /**
     * Suspends until NetworkManager calls onSuccess or onFailure. It resumes with true after the
     * body has been handed to writeZip, and with false on network failure. Both branches track the
     * time elapsed since startTime, which both downloads share.
     */
    private suspend fun requestDownload(url: String, fileName:String, startTime:Long, errCallback: () -> Unit): Boolean {
        return suspendCoroutine { continuation ->
            NetworkManager.postJson(
                url,
                onSuccess = { response ->
                    val body = response.bytes()
                    val eventData = JSONObject()
                    eventData.put("netWorkStatus", NetworkUtils.getNetworkInfo(getContext()));
                    eventData.put("requestTime", System.currentTimeMillis() - startTime);
                    EventTracker.track(
                        EventBuilder.build(
                            null,
                            "INCREMENT_DOWNLOAD_PATCH_END",
                            "SUCCESS",
                            null,
                            eventData,
                        )
                    )
                    writeZip(body, fileName, errCallback);
                    continuation.resume(true)
                },
                onFailure = { error ->
                    val errorText = error.message.orEmpty()
                    val eventData = JSONObject()
                    eventData.put("netWorkStatus", NetworkUtils.getNetworkInfo(getContext()));
                    eventData.put("requestTime", System.currentTimeMillis() - startTime);
                    EventTracker.track(
                        EventBuilder.build(
                            null,
                            "INCREMENT_DOWNLOAD_PATCH_END",
                            "FAILURE",
                            errorText,
                            eventData
                        )
                    )
                    continuation.resume(false)
                }
            )
        }
    }

    /**
     * Returns right after validation; downloads, merge and both callbacks run later on a
     * Dispatchers.IO thread, not on the caller's thread.
     */
    fun startDiffUpdate(data: JSONObject, sucCallback: (File, String, Map<String, String>) -> Boolean, errCallback: () -> Unit) {
        val patchs = data?.optJSONObject("patchs");
        if (patchs == null) {
            AppLog.instance.warn(TAG, "patchs is null");
            // A null message makes reportMergeResult skip logging and tracking and only invoke
            // errCallback.
            reportMergeResult(null, errCallback);
            return;
        }
        if (SamsungDeviceCheck.isSamsungDevice()) {
            reportMergeResult("Samsung Device not support", errCallback);
            return;
        }
        // optString yields "" for missing keys, which isInvalidString rejects along with the
        // literal text "null"; baseFile itself is not checked here.
        var baseFile = patchs.optString("baseFile");
        var baseVersion = patchs.optString("baseVersion");
        var targetVersion = patchs.optString("versionName");
        var patchDownloadUrl = patchs.optString("downloadUrl");
        val patchFileName = getFileName(patchDownloadUrl);
        if (isInvalidString(baseVersion) || isInvalidString(targetVersion) || isInvalidString(patchDownloadUrl)) {
            reportMergeResult("baseVersion or targetVersion or patchDownloadUrl is null", errCallback);
            return;
        }
        // Naming the base "<baseVersion>.zip" lets listZipNames later read the stored base version
        // back from the file name.
        val baseFileName = "$baseVersion" + ".zip";
        val localPath = context.filesDir;
        val zipNames = listZipNames(localPath);
        // "0" is used when no zip exists, so any real base version compares newer. Example:
        // baseVersion "1.2.0" against local "1.10" compares 2 with 10, which is negative, so the
        // base is not downloaded.
        val localVersionName = if (zipNames.isNotEmpty()) zipNames[0] else "0";
        // The base package is only downloaded when it is newer than the locally stored one
        val isDownloadBase = VersionNumber(baseVersion).compareVersion(VersionNumber(localVersionName)) > 0;
        CoroutineScope(Dispatchers.IO).launch {
            val startTime = System.currentTimeMillis()
            val eventData = JSONObject();
            eventData.put("netWorkStatus", NetworkUtils.getNetworkInfo(getContext()));
            EventTracker.track(
                EventBuilder.build(
                    null,
                    "INCREMENT_DOWNLOAD_PATCH_START",
                    "SUCCESS",
                    null,
                    eventData,
                )
            )

            val baseDeferred = if (isDownloadBase) {
                // Runs synchronously before the download starts and removes every .zip under
                // filesDir, so the fresh base becomes the only stored zip.
                deleteZipFiles(localPath);
                async { requestDownload(baseFile, baseFileName, startTime, errCallback) }
            } else {
                // A completed true deferred keeps awaitAll and the destructuring below identical
                // whether or not the base is fetched.
                async { true }
            }
            val patchDeferred = async { requestDownload(patchDownloadUrl, patchFileName, startTime, errCallback) }
            // awaitAll waits for both downloads and returns their Booleans in argument order, base
            // first.
            val (baseOk, patchOk) = awaitAll(baseDeferred, patchDeferred)
            if (baseOk && patchOk) {
                mergePatch(patchFileName, baseFileName, targetVersion, sucCallback, errCallback);
            } else {
                val message = buildFailureMessage(baseOk, patchOk);
                reportMergeResult(message, errCallback);
            }
        }
    }

    private fun buildFailureMessage(baseOk: Boolean, patchOk: Boolean): String = when {
        !baseOk && !patchOk -> "both base and patch download failed"
        !baseOk -> "base-download and save fail"
        else -> "patch-download and save fail"
    }

    /**
     * Single failure exit: errCallback is invoked even when there is no message to record.
     */
    private fun reportMergeResult(message: String?, errCallback: () -> Unit) {
        if (!message.isNullOrEmpty()) {
            AppLog.instance.warn(TAG, message);
            EventTracker.track(
                EventBuilder.build(
                    null,
                    "INCREMENT_MERGE",
                    "FAILURE",
                    message,
                    null
                )
            )
        }
        errCallback();
    }

    /**
     * Catches every Throwable, so a write error is reported here instead of escaping into the
     * network success callback.
     */
    private fun writeZip(bytes: ByteArray, fileName: String, errCallback: () -> Unit) {
        try {
            // 指定保存路径
            val patchedFile = fileInFilesDir(fileName)
                ?: throw IOException("invalid file name: $fileName")

            val dir = patchedFile.parentFile
            dir?.mkdirs()

            FileOutputStream(patchedFile).use { fos ->
                fos.write(bytes)
            }
        } catch (e: Throwable) {
            reportMergeResult("writeZip fail: " + e.message, errCallback);
        }
    }

    /**
     * Resolves the name inside filesDir and returns null if its canonical path leaves that
     * directory. For example, "../x.zip" is rejected, and "" resolves to filesDir itself, which
     * lacks the trailing separator.
     */
    private fun fileInFilesDir(fileName: String): File? {
        val file = File(context.filesDir, fileName)
        val base = context.filesDir.canonicalFile
        val target = file.canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) file else null
    }

    /**
     * Recurses into subdirectories and ignores the result of each delete.
     */
    fun deleteZipFiles(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteZipFiles(it) }
        } else if (file.isFile) {
            if (file.name.endsWith(".zip")) {
                file.delete()
            }
        }
    }

    fun isInvalidString(string: String?): Boolean {
        return  string == null || string.isNullOrEmpty() || (string == "null")
    }

    fun getFileName(uri: String):String{
        val path = URI(uri).path
        val sections = path.split('/')
        return sections.last();
    }

    /**
     * Lists only the top level of the directory. It strips ".zip" and returns an empty list when
     * listFiles returns null.
     */
    fun listZipNames(directory: File): List<String> {
        return directory.listFiles { _, name -> name.endsWith(".zip") }
            ?.map { it.nameWithoutExtension }
            ?.toList()
            ?: emptyList()
    }

    fun mergePatch(patchFileName: String, baseFileName: String, targetVersion: String, sucCallback: (File, String, Map<String, String>) -> Boolean, errCallback: () -> Unit) {
        val patchFile = fileInFilesDir(patchFileName)
        val baseFile = fileInFilesDir(baseFileName)
        // The output is named "<targetVersion>.zip", so the merged package becomes the local
        // version seen by the next update.
        val newFile = fileInFilesDir("$targetVersion.zip")
        if (patchFile == null || baseFile == null || newFile == null) {
            reportMergeResult("Invalid file name", errCallback);
            return;
        }

        val result = mutableMapOf<String, String>();

        val patchFileMd5 = FileHasher.computeMd5(patchFile);
        // Missing hashes are stored as "", so the map handed to sucCallback always contains both
        // keys.
        result["pathMd5"] = patchFileMd5 ?: "";
        val baseFileMd5 = FileHasher.computeMd5(baseFile);
        result["baseMd5"] = baseFileMd5 ?: "";

        AppLog.instance.warn(TAG, baseFile.toString() + "" + patchFile + "" + newFile);
        val startTime = System.currentTimeMillis()
        val mergeResult = BsDiffUtils.patch(baseFile.absolutePath, patchFile.absolutePath, newFile.absolutePath, ::logMergeFailure);
        val eventData = JSONObject();
        // Merge duration is tracked as SUCCESS before mergeResult is checked, so it is recorded
        // for failed merges too.
        eventData.put("requestTime", System.currentTimeMillis() - startTime);
        EventTracker.track(
            EventBuilder.build(
                null,
                "INCREMENT_MERGE_TIME",
                "SUCCESS",
                null,
                eventData
            )
        )
        if (!mergeResult) {
            reportMergeResult("Patch merge failed", errCallback);
            return;
        }
        if (!newFile.exists()) {
            reportMergeResult("Merged new file does not exist: " + newFile.absolutePath, errCallback);
            return;
        }
        // The patch is removed only after a successful merge. The base zip stays so that a later
        // update can skip downloading it.
        patchFile.delete();
        // The caller's return value decides the outcome: true tracks a successful merge, false is
        // reported as a failure.
        val checkResult = sucCallback.invoke(newFile, targetVersion, result);
        if (checkResult) {
            EventTracker.track(
                EventBuilder.build(
                    null,
                    "INCREMENT_MERGE",
                    "SUCCESS",
                    "Patch merge successful",
                    null
                )
            )
        } else {
            reportMergeResult("checkCrcAndUnzip fail: " + newFile.absolutePath , errCallback)
        }
    }

    /**
     * Parses dot-separated integer parts; any non-numeric part, such as "1.2-beta", throws
     * NumberFormatException in the constructor.
     */
    class VersionNumber(private val version: String) : Comparable<VersionNumber> {
        private val parts: List<Int> = version.split('.').map { it.toInt() }

        fun compareVersion(other: VersionNumber): Int {
            for (i in 0 until minOf(parts.size, other.parts.size)) {
                if (parts[i] != other.parts[i]) {
                    return parts[i].compareTo(other.parts[i])
                }
            }
            // 如果前面的部分都相同，比较长度
            return parts.size.compareTo(other.parts.size)
        }
        /**
         * Delegating to compareVersion lets instances be sorted and compared with operators using
         * the same ordering.
         */
        override fun compareTo(other: VersionNumber): Int {
            return compareVersion(other)
        }

        override fun toString(): String {
            return version
        }
    }
}
