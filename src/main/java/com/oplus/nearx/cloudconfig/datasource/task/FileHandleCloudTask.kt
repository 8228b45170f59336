/*
 * Unpacks a downloaded gzip config archive into a plain file at the CloudPaths location for the
 * config item's name and version, always with type 2. call runs decompressFile, then verifyFile,
 * and returns the target's absolute path whether or not either step succeeded. The decompressing
 * flag is set on the first decompression and cleared in verifyFile once the target exists. A later
 * run that finds the flag still set skips unpacking only if the target already exists. execute
 * submits the task to ThreadTaskManager and runs the callback for any result state.
 */
package com.oplus.nearx.cloudconfig.datasource.task

import com.oplus.nearx.cloudconfig.api.CloudPaths
import com.oplus.nearx.cloudconfig.bean.GzipFileIo
import com.oplus.nearx.cloudconfig.datasource.DirConfig
import com.oplus.nearx.cloudconfig.stat.TaskStat
import com.oplus.threadtask.ResultState
import com.oplus.threadtask.TaskResultCallback
import com.oplus.threadtask.ThreadTaskManager
import java.io.File
import java.sql.SQLException
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class FileHandleCloudTask(
    private val dirConfig: DirConfig,
    private val data: DownloadResult,
    private val stat: TaskStat? = null
) : Callable<String> {

    private val tag = "FileHandleCloudTask"

    /**
     * Shared between decompressFile and verifyFile; unlike the database task, it is cleared as
     * soon as the target file exists.
     */
    private val decompressing = AtomicBoolean(false)

    private val configItem by lazy {
        data.configItem()
    }
    val configName: String
        get() = configItem?.name() ?: ""

    /**
     * Missing fields fall back to an empty name and version -1.
     */
    private fun buildPath(): String {
        val name = configItem?.name().orEmpty()
        val version = configItem?.version() ?: -1
        return CloudPaths.PathBuilder.build(dirConfig, name, version, 2)
    }

    /**
     * Returns the target file even if the download failed or unpacking threw, so callers must not
     * take the result as proof of success.
     */
    private fun decompressFile(download: DownloadResult): File {
        val targetFile = File(buildPath())
        if (download.isSuccess) {
            stat?.setStage(2)
            // Unpacks on the first run, or on any run where the target is missing; for example, a
            // flag already set with the target present goes to the else branch.
            if (decompressing.compareAndSet(false, true) || !targetFile.exists()) {
                try {
                    GzipFileIo.buffer(GzipFileIo.openSink(targetFile)).use { sink ->
                        GzipFileIo.gzip(GzipFileIo.openSource(File(download.filePath ?: ""))).use { source ->
                            sink.writeAll(source)
                            sink.flush()
                        }
                    }
                    // A null filePath throws here, but the catch records it and the method still
                    // returns the target.
                    File(download.filePath!!).delete()
                } catch (e: Exception) {
                    stat?.recordError(e)
                }
            } else {
                // Already decompressed: only drop the downloaded archive.
                val originFile = File(download.filePath ?: "")
                if (originFile.exists()) {
                    originFile.delete()
                }
            }
        }
        return targetFile
    }

    /**
     * Records stage 4 with the target path only when the file exists and is readable; otherwise
     * nothing is reported.
     */
    private fun verifyFile(file: File) {
        if (file.exists()) {
            stat?.setStage(3)
            try {
                file.setWritable(true)
                decompressing.set(false)
                if (file.canRead()) {
                    stat?.recordResult(4, buildPath())
                }
            } catch (ex: SQLException) {
                stat?.recordError(ex)
            }
        }
    }

    override fun call(): String {
        val file = decompressFile(data)
        verifyFile(file)
        return file.absolutePath
    }

    /**
     * Same reporting as the database task: each state logs the thread name and throwable, then
     * runs callback.
     */
    fun execute(callback: () -> Unit) {
        ThreadTaskManager.getInstance()
            .submit(this, object : TaskResultCallback<String> {
                override fun onResult(
                    resultState: ResultState?,
                    result: String?,
                    thread: Thread?,
                    throwable: Throwable?
                ) {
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
