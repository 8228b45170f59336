/*
 * Installs offline H5 packages into filesDir/versions/<h5Version>. checkUpdate hands the server
 * JSON to PatchMergeUpdater. A merged package goes through mergeAndApply to unzipPackage, and a
 * failed merge goes through onMergeFailed to startDownload, which writes the downloaded body to a
 * random temp file before the same unzipPackage step. unzipPackage checks MD5, then CRC32, then
 * the target directory, and extracts entries only inside it. recordVersion runs only after a
 * successful unzip: it deletes the package and stores the new base path. Each stage reports an
 * event to EventTracker, and failed checks may upload the bad file.
 */
package app.update

import android.content.Context
import app.host.AppInfo
import app.host.AppUpdateRecord
import app.host.FileHasher
import tracking.EventBuilder
import com.quatetec.common.log.AppLog
import com.quatetec.common.network.NetworkManager
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.track.EventTracker
import com.quatetec.common.utils.ApiConfig
import com.quatetec.common.utils.NetworkUtils
import com.quatetec.platform.update.diff.PatchMergeUpdater
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * H5更新管理器
 *
 * 职责：
 * - 下载离线包
 * - 校验包完整性
 * - 解压/边解压边校验
 * - 增量合并，不支持则全量下载
 * - 记录版本信息
 */
class H5UpdateManager(private val context: Context) {

    /**
     * Event names sent through EventBuilder: START and END bracket the download, the VERIFY names
     * mark failed checksums, UNZIP marks extraction or directory failures, and UPGRADE_END marks a
     * finished install.
     */
    companion object {
        private const val TAG = "H5Update"
        private const val EVENT_START = "UPGRADE_DOWNLOAD_ZIP_START"
        private const val EVENT_END = "UPGRADE_DOWNLOAD_ZIP_END"
        private const val EVENT_CHECK :String = "UPGRADE_VERIFY_MD5"
        private const val EVENT_CRC_CHECK = "UPGRADE_VERIFY_CRC32"
        private const val EVENT_UNZIP = "UPGRADE_UNZIP"
        private const val EVENT_UNZIP_END = "UPGRADE_END"


    }


    private fun startDownload(
        downloadUrl: String,
        multiDelay: Boolean,
        h5Version: String,
        checkSum: String,
        checkMd5: String?,// 外部传入的 MD5 校验值
    ) {
        // The start time is passed to both callbacks so they can report elapsed milliseconds, and
        // network status is captured here as well as at the end.
        val requestTime = System.currentTimeMillis()
        val eventExtra = JSONObject()
        eventExtra.put("netWorkStatus", NetworkUtils.getNetworkInfo(context))
        var startEvent = EventBuilder.buildEvent(event = EVENT_START, status = "SUCCESS", extra = eventExtra)
        EventTracker.track(startEvent)
        NetworkManager.postJson(
            path = downloadUrl,
            onSuccess = {
                onDownloadSuccess(checkSum,checkMd5,h5Version, multiDelay, requestTime, it)
            },
            onFailure = {
                onDownloadFailure(requestTime, it)
            })
    }

    private fun onDownloadSuccess(
        checkSum : String,//外部传入的 CRC 校验值
        checkMd5 : String?, // 外部传入的 MD5 校验值
        h5Version: String,
        multiDelay: Boolean,
        requestTime: Long,
        response: ResponseBody
    ) {
        val eventExtra = JSONObject()
        eventExtra.put("netWorkStatus", NetworkUtils.getNetworkInfo(context))
        // Elapsed time in milliseconds, e.g. a request started at 1000 and finishing at 3500
        // reports 2500.
        eventExtra.put("requestTime", System.currentTimeMillis() - requestTime)
        val endEvent = EventBuilder.buildEvent(event = EVENT_END, status = "SUCCESS", extra = eventExtra)
        EventTracker.track(endEvent)
        // bytes() reads the whole body into memory before writing it out, and only recordVersion
        // deletes this temp file after a successful unzip.
        val targetFile = writeTempFile(response.bytes())
        val unzipSuccess = unzipPackage(targetFile,checkSum, checkMd5 ,h5Version)
        if (unzipSuccess) {
            recordVersion(targetFile, h5Version, multiDelay)
        }
    }

    private fun onDownloadFailure(requestTime: Long, e: Throwable) {
        // A Throwable without a message is reported with an empty message instead of null.
        val errorMsg = e.message ?: ""
        val eventExtra = JSONObject()
        eventExtra.put("netWorkStatus", NetworkUtils.getNetworkInfo(context))
        eventExtra.put("requestTime", System.currentTimeMillis() - requestTime)
        val endEvent = EventBuilder.buildEvent(
            event = EVENT_END,
            status = "FAILURE",
            message = errorMsg,
            extra = eventExtra
        )
        EventTracker.track(endEvent)
    }

    /**
     * The caller has already checked that the entry resolves inside baseDir. copyTo stops at the
     * end of the current entry because ZipInputStream signals end of data there, and closeEntry
     * positions the stream for the next entry. Errors are logged and rethrown so unzipPackage
     * reports the whole unzip as failed.
     */
    @Throws(IOException::class)
    private fun extractEntry(zipIn: ZipInputStream, entry: ZipEntry, baseDir: File) {
        try {
            if (entry.isDirectory) {
                File(baseDir, entry.name).mkdirs()
            } else {
                val file = File(baseDir, entry.name)
                file.parentFile?.mkdirs()
                FileOutputStream(file).use { output ->
                    zipIn.copyTo(output)
                }
            }
            zipIn.closeEntry()
        } catch (e: Exception) {
            AppLog.instance.error(TAG, "Failed to extract entry ${entry.name}: ${e.message}")
            throw e
        }
    }

    private fun generateRandomName(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // Picks length characters from the 62 letters and digits, so a name of 10 is unlikely to
        // repeat, though FileOutputStream would overwrite a file that already had the name.
        return (1..length).map { chars[kotlin.random.Random.nextInt(chars.length)] }.joinToString("")
    }

    /**
     * 合并并应用补丁包更新。
     *
     * @param checkSum 原始包整体 CRC32 校验值
     * @param checkMd5 原始包整体 MD5 校验值（可选）
     * @param multiDelay 为 true 时，记录版本后设置 multiDelay 标志
     * @param targetFile 合并后的目标文件
     * @param h5Version 版本号
     * @param map 补丁中各子文件的 MD5 校验信息
     */

    private fun mergeAndApply(
        checkSum :String?,
        checkMd5 : String?,
        multiDelay: Boolean,
        targetFile: File,
        h5Version: String,
        map: Map<String, String>
    ): Boolean {
        // The per-file MD5 map goes in as mapMd5, where unzipPackage uses it only as context in
        // failure events.
        val status = unzipPackage(targetFile,checkSum,checkMd5, h5Version,map)
        AppLog.instance.info(TAG,"merge status:$status")
        if (status) {
            recordVersion(targetFile, h5Version, multiDelay)
            return true
        }
        return false
    }

    private fun onMergeFailed(params: JSONObject, multiDelay: Boolean,checkSum: String, checkMd5: String?) {
        AppLog.instance.info(TAG,"merge fail")
        // optString returns an empty string for a missing key, so the full download then runs with
        // whatever these fields hold.
        val url = params.optString("downloadUrl")
        val h5Version = params.optString("h5Version")
        startDownload(url, multiDelay, h5Version,checkSum, checkMd5)
    }

    /**
     * Rejects versions that escape the versions folder once resolved: "1.2.0" maps to
     * files/versions/1.2.0, while "../../cache" resolves outside and returns null with a failure
     * event. The versions root itself also passes the check.
     */
    private fun getVersionDir(h5Version: String): File? {
        val versionDir = File(context.filesDir, "versions/$h5Version")
        val versionsRoot = File(context.filesDir, "versions").canonicalPath
        val resolvedDir = versionDir.canonicalPath
        if (resolvedDir != versionsRoot && !resolvedDir.startsWith(versionsRoot + File.separator)) {
            AppLog.instance.warn(TAG, "invalid version directory")
            EventTracker.track(
                EventBuilder.buildEvent(
                    event = EVENT_UNZIP,
                    status = "FAILURE",
                    message = "invalid version directory"
                )
            )
            return null
        }
        return when {
            // An existing directory is reused as is, so files from an earlier extraction of the
            // same version stay and get overwritten entry by entry.
            versionDir.exists() -> versionDir
            versionDir.mkdirs() -> versionDir
            else -> {
                AppLog.instance.warn(TAG, "directory creation failed")
                EventTracker.track(
                    EventBuilder.buildEvent(
                        event = EVENT_UNZIP,
                        status = "FAILURE",
                        message = "directory creation failed"
                    )
                )
                null
            }
        }
    }
    private fun verifyCrc32(targetFile: File, checkSum :String?): Boolean {
        // A missing or empty expected value skips the check and counts as passed.
        if (checkSum.isNullOrEmpty()) return true
        val crc32 = java.util.zip.CRC32()
        crc32.update(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(targetFile.absolutePath)))
        // CRC32 gives an unsigned 32-bit value formatted as eight zero-padded lowercase hex
        // digits, e.g. 0x1A2B becomes "00001a2b", and the comparison is case-sensitive.
        val actualChecksum = "%08x".format(crc32.value)
        if (checkSum != actualChecksum) {
            AppLog.instance.warn(TAG, "checkCrc failed")
            EventTracker.track(
                EventBuilder.buildEvent(event = EVENT_CRC_CHECK, status = "FAILURE", message = "checkCrc failed")
            )
            return false
        }
        return true
    }

    /**
     * 校验文件的 MD5（用于完整性校验）。
     *
     * @param targetFile 待校验文件
     * @param checkMd5 原始包 MD5（可能为空）
     * @param errorExtra 校验失败时用于事件上报的上下文
     * @return true 表示通过，false 表示失败
     */
    private fun verifyMd5(targetFile: File, checkMd5 :String?, errorExtra: JSONObject): Boolean {
        // As with CRC32, an absent expected MD5 means the check is skipped and passes.
        if (checkMd5.isNullOrEmpty()) return true
        val md5 = FileHasher.computeMd5(targetFile)
        // Exact string equality, so the expected value must match FileHasher's output form.
        if (checkMd5 != md5) {
            AppLog.instance.warn(TAG, "checkMd5 failed")
            EventTracker.track(
                EventBuilder.buildEvent(
                    event = EVENT_CHECK,
                    status = "FAILURE",
                    message = "checkMd5 failed",
                    extra = errorExtra
                )
            )
            // On a mismatch the package is kept on disk unless the upload switch is on and the
            // upload succeeds.
            uploadErrorFile(targetFile)
            return false
        }
        return true
    }


    private fun writeTempFile(bytes: ByteArray): File {
        // Writes to the filesDir root under a random name, outside the versions folder the package
        // is later extracted into.
        val tempFile = File(context.filesDir.absolutePath, generateRandomName(10))
        if (tempFile.parentFile?.exists() == false) {
            tempFile.parentFile?.mkdirs()
        }
        FileOutputStream(tempFile).use { it.write(bytes) }
        return tempFile
    }



    /**
     * 解压更新包并校验
     *
     * @param target 更新包文件
     * @param checkSum CRC32 校验码
     * @param checkMd5 MD5 校验值
     * @param h5Version 版本号
     * @param mapMd5 原包对应文件的MD5
     * @return 是否成功
     */
    fun unzipPackage(
        target: File,
        checkSum: String?,
        checkMd5: String?,// 外部传入的 MD5 校验值
        h5Version: String,
        mapMd5: Map<String, String> = mutableMapOf()
    ): Boolean {
        // Checks run in a fixed order: file presence, MD5, CRC32, version directory, then
        // extraction. The first failure returns false, and only extraction failures also upload
        // the file from here.
        if (!target.exists() || !target.isFile) {
            AppLog.instance.error(TAG, "Target file does not exist or is not a file")
            return false
        }

        // Shared context for MD5 and unzip failure events, and mapMd5 is only reported here, never
        // checked.
        val errorExtra = JSONObject().apply {
            put("bsDiffMd5", mapMd5)
            put("checkMd5", checkMd5)
        }
        if (!verifyMd5(target, checkMd5, errorExtra)) return false
        if (!verifyCrc32(target, checkSum)) return false
        val versionDir = getVersionDir(h5Version) ?: return false

        try {
            FileInputStream(target).use { fis ->
                ZipInputStream(BufferedInputStream(fis)).use { zis ->
                    var entry: ZipEntry? = zis.nextEntry
                    while (entry != null) {
                        // Each entry is resolved against the version directory before extraction,
                        // so a name such as "../x" throws SecurityException. The catch below turns
                        // that into a failed unzip, while entries written before it stay on disk.
                        val resolvePath = File(versionDir, entry.name).canonicalPath
                        val allowedDir = versionDir.canonicalPath
                        // 条目解析后的路径必须位于版本目录之内
                        if (resolvePath != allowedDir && !resolvePath.startsWith(allowedDir + File.separator)) {
                            throw SecurityException("Invalid entry path: ${entry.name}")
                        }
                        extractEntry(zis, entry, versionDir)
                        entry = zis.nextEntry
                    }
                }
            }
        } catch (e: Throwable) {
            AppLog.instance.warn(TAG, "unzip fail: ${e.message}")
            EventTracker.track(
                EventBuilder.buildEvent(
                    event = EVENT_UNZIP,
                    status = "FAILURE",
                    message = "unzip fail: ${e.message}",
                    extra = errorExtra
                )
            )
            uploadErrorFile(target)
            return false
        }

        EventTracker.track(EventBuilder.buildEvent(event = EVENT_UNZIP_END, status = "SUCCESS"))
        AppLog.instance.info(TAG, "update--unzip success")
        return true
    }

    /**
     * 主流程：先尝试增量合并，失败时全量下载。
     *
     * 1) 交给 PatchMergeUpdater 处理增量合并
     *    - 合并产物交给 mergeAndApply：校验 MD5/CRC 并解压，成功后记录版本
     *    - 合并失败：用 h5UpdateInfo 中的 downloadUrl 走全量下载，并携带 checkSum/checkMd5 校验
     */
    fun checkUpdate(data: JSONObject?) {
        // A missing request or missing h5UpdateInfo ends the check quietly, with no events sent.
        if (data == null) {
            AppLog.instance.warn(TAG, "update request data is null")
            return
        }
        val h5UpdateInfo = data.optJSONObject("h5UpdateInfo")
        if (h5UpdateInfo == null) {
            AppLog.instance.debug(TAG, "h5UpdateInfo is null")
            return
        }
        // optString yields an empty string for absent keys, which the verify steps treat as
        // nothing to check, and optBoolean defaults multiDelay to false.
        val checkSum = h5UpdateInfo.optString("checkSum")
        val checkMd5 = h5UpdateInfo.optString("checkMd5")
        val multiDelay = data.optBoolean("multiDelay")

        // A new PatchMergeUpdater is made per call, and its success callback's Boolean decides
        // nothing here beyond the work mergeAndApply already did.
        val patchUpdater = PatchMergeUpdater(context)
        patchUpdater.startDiffUpdate(
            data = data,
            sucCallback = { targetFile, h5Version, bsDiffMd5 ->
                mergeAndApply(checkSum, checkMd5, multiDelay, targetFile, h5Version, bsDiffMd5)
            },
            errCallback = {
                onMergeFailed(h5UpdateInfo, multiDelay, checkSum, checkMd5)
            })
    }


    fun recordVersion(target: File, h5Version: String, multiDelay: Boolean) {
        // The package is deleted first, and the directory is rebuilt with the same path
        // getVersionDir used during extraction.
        target.delete()
        val unzipDir = File(context.filesDir, "versions/$h5Version")

        val updateRecord = AppUpdateRecord(context)
        updateRecord.setServerBasePath(unzipDir.absolutePath)
        updateRecord.h5Version = h5Version
        // Stores the app's current version code, the second value of getVersionInfo, next to the
        // H5 version so the record ties the package to this app build.
        updateRecord.appVersionCode = AppInfo.getVersionInfo(context).second.toLong()
        // The flag is only ever set to true here and never cleared.
        if (multiDelay) {
           UpdateSettings.setMultiDelay(true)
        }
    }

    fun uploadErrorFile(targetFile: File) {
        AppLog.instance.debug(TAG,"uploadErrorZip:${targetFile.absolutePath}")
        // Uploads stay off unless this MMKV switch has been set true.
        val uploadZip = MmkvManager.getBoolean("config_switch_upload_error_file", false)
        if (uploadZip && targetFile.exists()) {
            val uploadFileURL = ApiConfig.baseUrl + "/api/digital-food/admin/file/upload"
            NetworkManager.uploadFile(
                url = uploadFileURL,
                filePath = targetFile.absolutePath,
                formData = mapOf("business" to "zip_err"),
                onSuccess = {
                    targetFile.delete()
                },
                onFailure = { e ->
                }
            )
        } else {
            AppLog.instance.debug(TAG," 未开启上传错误文件功能")
        }
    }

}
