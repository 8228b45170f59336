/*
 * Turns a downloaded plugin file into an unpacked, checked plugin directory and returns the
 * decoded manifest from it. call() runs the steps in order. downloadFile streams the download
 * through GzipFileIo into a temp file, deletes the download and unzips the temp file into the
 * plugin directory. parseManifest then reads the TapManifest file there and checks each other
 * file's MD5 against the manifest. finishFile runs only when the plugin list is non-empty. The
 * running flag is set by downloadFile and cleared only by finishFile.
 */
package com.oplus.nearx.cloudconfig.datasource.task

import com.oplus.nearx.cloudconfig.bean.GzipFileIo
import com.oplus.nearx.cloudconfig.bean.TapManifest
import com.oplus.nearx.cloudconfig.datasource.DirConfig
import com.oplus.nearx.cloudconfig.stat.TaskStat
import com.oplus.nearx.cloudconfig.util.ClassUtil
import com.oplus.threadtask.ResultState
import com.oplus.threadtask.TaskResultCallback
import com.oplus.threadtask.ThreadTaskManager
import java.io.File
import java.sql.SQLException
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.io.FileFilter

internal class PluginFileHandlerCloudTask(
    private val dirConfig: DirConfig,
    private val data: DownloadResult,
    private val taskStat: TaskStat? = null
) :
    Callable<TapManifest> {

    private val logTag = "PluginFileHandlerCloudTask"

    /**
     * While true and the temp file exists, downloadFile skips unpacking and returns the temp file.
     * If the plugin list is empty, finishFile is not called and the flag stays true.
     */
    private val running: AtomicBoolean = AtomicBoolean(false)
    private val configItem by lazy { data.configItem() }


    /**
     * With a null configItem, the nullable string concatenation gives "null_plugin_temp", and the
     * version falls back to -1.
     */
    private fun buildTempPath(): String {
        return dirConfig.configPath(
            (configItem?.configId() + "_plugin_temp"),
            configItem?.version() ?: -1,
            2
        )
    }

    /**
     * Same id and version as the temp path but with 3 as the last argument; the id is empty when
     * configItem is null.
     */
    private fun getPluginDirPath(): String {
        return dirConfig.configPath(
            (configItem?.configId() ?: ""),
            configItem?.version() ?: -1,
            3
        )
    }

    /**
     * 完成
     */
    private fun finishFile(target: File) {
        // Records step 3 for any existing target. Step 4, with the absolute path, is recorded only
        // when the target is also readable after being made writable.
        if (target.exists()) {
            taskStat?.recordStep(3)
            try {
                //设置可写
                target.setWritable(true)
                running.set(false)
                if (target.canRead()) {
                    taskStat?.recordStep(4, target.absolutePath)
                }
            } catch (e: SQLException) {
                taskStat?.recordException(e)
            }
        }
    }

    /**
     * Returns the plugin directory in every path except the early return, even after a failed
     * download, failed unzip or caught exception. The directory is created before the success
     * check, so it may be empty.
     */
    private fun downloadFile(data: DownloadResult): File {
        val downloadPath = data.filePath()
        val tempFile = File(buildTempPath())
        val pluginDir = getPluginDirPath().let { File(it) }
        if (!pluginDir.exists()) {
            pluginDir.mkdirs()
        }
        if (data.isSuccess()) {
            taskStat?.recordStep(2)
            // compareAndSet fails only when another run already holds the flag. The download is
            // still deleted and the temp file, not a directory, is returned, so parseManifest then
            // yields an empty manifest.
            if (!running.compareAndSet(false, true) && tempFile.exists()) {
                downloadPath?.let {
                    val file = File(it)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                return tempFile
            }
            try {
                GzipFileIo.buffer(GzipFileIo.sink(tempFile)).use { sink ->
                    GzipFileIo.gzip(GzipFileIo.source(File(downloadPath ?: ""))).use { input ->
                        sink.writeAll(input)
                        sink.flush()
                    }
                }

                downloadPath?.let {
                    val file = File(it)
                    file.delete()
                }

                // A true unzip result deletes the temp file. A false one falls through to the
                // final return and keeps the temp file on disk.
                ClassUtil.unzip(tempFile, pluginDir, taskStat).takeIf { it }?.let {
                    tempFile.delete()
                    return pluginDir
                }
            } catch (e: Exception) {
                taskStat?.recordException(e)
            }
        }
        return pluginDir
    }

    /**
     * Any failure gives an empty TapManifest. This covers a missing directory, a missing,
     * unreadable or empty manifest file, an empty plugin list, an entry without MD5, and any file
     * whose MD5 is absent from the list.
     */
    private fun parseManifest(file: File): TapManifest {
        val md5 = CopyOnWriteArrayList<String>()
        if (!file.exists() || !file.isDirectory) {
            return TapManifest()
        }
        val manifestFile =
            file.listFiles(ManifestFileFilter)?.firstOrNull()
        val manifest = manifestFile?.takeIf { it.canRead() }?.readBytes()?.takeIf { it.isNotEmpty() }
            ?.let { TapManifest.ADAPTER.decode(it) } ?: TapManifest()
        manifest.pluginList?.let {
            if (it.isNotEmpty()) {
                it.forEach { item ->
                    if (item.md5.isNullOrEmpty()) {
                        taskStat?.recordException(RuntimeException("TapManifest中${item.pluginName}插件文件MD5值为空...请检查TapManifest文件!"))
                        return TapManifest()
                    }
                    md5.add(item.md5 ?: "")
                }
                //校验
                file.listFiles()?.filter { it.name != "TapManifest" }?.forEachIndexed { index, file ->
                    val realMd5 = ClassUtil.md5(file)
                    // This is a set-membership check, not a match by name. For example, with
                    // listed MD5s {a, b}, a file hashing to a passes even if it belongs to another
                    // plugin, while a file hashing to c records step -6 and fails.
                    if (!md5.contains(realMd5)) {
                        taskStat?.recordStep(-6)
                        taskStat?.recordException(RuntimeException("${file.name}文件MD5值校验失败，${file.name} MD5：$realMd5 PluginInfo MD5：${md5} ...请检查插件文件！"))
                        return TapManifest()
                    }
                }
            } else return TapManifest()
        } ?: return TapManifest()
        return manifest
    }

    override fun call(): TapManifest {
        val file = downloadFile(data)

        val result = parseManifest(file)
        // The manifest is returned either way; only the finishing step depends on the list.
        if (result.pluginList.isNotEmpty()) {
            finishFile(file)
        }
        return result
    }

    fun getConfigName(): String {
        return configItem?.configId() ?: ""
    }

    private object ManifestFileFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            // Exact-name match; the same name is excluded from the MD5 check.
            return pathname.name == "TapManifest"
        }
    }


    /**
     * Submitted with a 30-second time argument. Every result state is logged through logError and
     * then invokes the callback, so the caller is notified on success, failure and any other
     * state.
     */
    fun execute(callback: () -> Unit) {
        //利用ThreadTaskManager来执行task
        ThreadTaskManager.getInstance().submit(this, object : TaskResultCallback<TapManifest> {
            override fun onResult(resultState: ResultState?, result: TapManifest?, thread: Thread?, e: Throwable?) {
                when (resultState) {
                    ResultState.SUCCESS -> {
                        dirConfig.logError("线程池执行任务成功,线程 : ${thread?.name}", logTag, e)
                        callback()
                    }
                    ResultState.FAIL -> {
                        dirConfig.logError("线程池执行任务失败,线程 : ${thread?.name}", logTag, e)
                        callback()
                    }
                    else -> {
                        dirConfig.logError("线程池执行任务异常,线程 : ${thread?.name}", logTag, e)
                        callback()
                    }
                }
            }
        }, false, 30L, TimeUnit.SECONDS)
    }
}
