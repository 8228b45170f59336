/*
 * Turns a downloaded, gzip-packed config archive into a database file at the path CloudPaths
 * builds from the config item's name, version and type, then checks that SQLite can open it
 * read-only. call runs decompressDatabase and then verifyDatabase, and returns whether the check
 * passed together with the target path. The decompressing flag ties the two steps together:
 * decompression sets it, and a successful open clears it. A repeat run that finds the flag still
 * set and the target present reuses that file instead of unpacking again. execute submits the task
 * to ThreadTaskManager and invokes the callback once a result state arrives.
 */
package com.oplus.nearx.cloudconfig.datasource.task

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.oplus.nearx.cloudconfig.api.CloudPaths
import com.oplus.nearx.cloudconfig.bean.GzipFileIo
import com.oplus.nearx.cloudconfig.datasource.DirConfig
import com.oplus.nearx.cloudconfig.stat.TaskStat
import com.oplus.threadtask.ResultState
import com.oplus.threadtask.TaskResultCallback
import com.oplus.threadtask.ThreadTaskManager
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class DatabaseHandleCloudTask(
    private val dirConfig: DirConfig,
    private val data: DownloadResult,
    private val stat: TaskStat? = null
) : Callable<Pair<Boolean, String>> {

    private val tag = "DatabaseHandleCloudTask"

    /**
     * Set by the first decompression and cleared only once openDatabase succeeds in
     * verifyDatabase.
     */
    private val decompressing = AtomicBoolean(false)

    /**
     * Read lazily from data once and shared by configName and buildPath.
     */
    private val configItem by lazy {
        data.configItem()
    }
    val configName: String
        get() = configItem?.name() ?: ""

    /**
     * Missing item fields fall back to an empty name, version -1 and type 0, so a path can still
     * be built.
     */
    private fun buildPath(): String {
        val name = configItem?.name().orEmpty()
        val version = configItem?.version() ?: -1
        val type = configItem?.type() ?: 0
        return CloudPaths.PathBuilder.build(dirConfig, name, version, type)
    }

    /**
     * Returns null when the download failed or copying threw; on success the downloaded archive is
     * deleted and the target file returned.
     */
    private fun decompressDatabase(download: DownloadResult): File? {
        return if (download.isSuccess) {
            stat?.setStage(2)
            // True only if no earlier run left the flag set.
            val firstDecompress = decompressing.compareAndSet(false, true)
            val targetFile = File(buildPath())
            // Already decompressed by an earlier run: only drop the downloaded archive.
            if (!firstDecompress && targetFile.exists()) {
                val originFile = File(download.filePath ?: "")
                if (originFile.exists()) {
                    originFile.delete()
                }
                return targetFile
            }
            // Creates missing parent directories so opening the sink does not fail on a fresh
            // path.
            targetFile.parentFile?.apply { if (!exists()) mkdirs() }
            try {
                GzipFileIo.buffer(GzipFileIo.openSink(targetFile)).use { sink ->
                    GzipFileIo.gzip(GzipFileIo.openSource(File(download.filePath ?: ""))).use { source ->
                        sink.writeAll(source)
                        sink.flush()
                    }
                }
                // A null filePath throws here inside the try, so it ends as a recorded error and a
                // null result.
                File(download.filePath!!).delete()
                return targetFile
            } catch (e: Exception) {
                stat?.recordError(e)
                return null
            }
        } else {
            null
        }
    }

    /**
     * Only SQLException is caught; if opening fails the flag stays set, so a later run treats an
     * existing target as already decompressed.
     */
    private fun verifyDatabase(file: File): Boolean {
        return if (file.exists()) {
            stat?.setStage(3)
            var sqLiteDatabase: SQLiteDatabase? = null
            try {
                file.setWritable(true)
                sqLiteDatabase =
                    SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                decompressing.set(false)
                // The open is read-only, so closing leaves the file untouched; stage 4 is recorded
                // with the target path only after a successful open.
                if (sqLiteDatabase.isOpen) {
                    sqLiteDatabase.close()
                    stat?.recordResult(4, buildPath())
                    true
                } else {
                    false
                }
            } catch (ex: SQLException) {
                stat?.recordError(ex)
                false
            }
        } else {
            false
        }
    }

    override fun call(): Pair<Boolean, String> {
        val file = decompressDatabase(data)
        var result = false
        if (file != null) {
            result = verifyDatabase(file)
        }
        // The path is returned even when result is false.
        return Pair(result, buildPath())
    }

    fun execute(callback: () -> Unit) {
        ThreadTaskManager.getInstance()
            .submit(this, object : TaskResultCallback<Pair<Boolean, String>> {
                override fun onResult(
                    resultState: ResultState?,
                    result: Pair<Boolean, String>?,
                    thread: Thread?,
                    throwable: Throwable?
                ) {
                    // Every state, including null, logs the thread name and throwable through
                    // dirConfig.logError and then runs callback, so the caller is notified once
                    // whatever the outcome.
                    when (resultState) {
                        ResultState.SUCCESS -> {
                            dirConfig.logError(
                                "线程池执行任务成功,线程 : ${thread?.name}",
                                tag,
                                throwable
                            )
                            callback()
                        }
                        ResultState.FAIL -> {
                            dirConfig.logError(
                                "线程池执行任务失败,线程 : ${thread?.name}",
                                tag,
                                throwable
                            )
                            callback()
                        }
                        else -> {
                            dirConfig.logError(
                                "线程池执行任务异常,线程 : ${thread?.name}",
                                tag,
                                throwable
                            )
                            callback()
                        }
                    }
                }
            }, false, 30, TimeUnit.SECONDS)
    }
}
