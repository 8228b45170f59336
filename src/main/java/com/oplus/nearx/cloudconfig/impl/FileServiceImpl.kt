package com.oplus.nearx.cloudconfig.impl

import com.oplus.nearx.cloudconfig.CloudConfigCtrl
import com.oplus.nearx.cloudconfig.api.DataProvider
import com.oplus.nearx.cloudconfig.api.FileService
import com.oplus.nearx.cloudconfig.observable.Observable
import com.oplus.nearx.cloudconfig.observable.OnSubscribe
import log.Logger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Description: To manager all file of  configs
 */
internal class FileServiceImpl(
    private val cloudconfig: CloudConfigCtrl,
    private val logger: Logger
) : FileService {

    /** cache file for configId*/
    private val fileMap = ConcurrentHashMap<String, File>()
    /** cache config file subscribers for configId */
    private val configObservableMap = ConcurrentHashMap<String, @JvmSuppressWildcards Observable<File>>()

    /**
     * Get file for config id, force update when cache not exist.
     */
    override fun getFile(configId: String): File? {
        // On a miss, an update check is started and null is returned. The file arrives later
        // through watch().
        return fileMap[configId] ?: run {
            cloudconfig.checkConfigUpdate(configId)
            log("config【$configId】 is uncached, check file online .. ")
            null
        }
    }

    private fun log(msg: Any, tag: String = "FileService") {
        logger.log(tag, msg.toString())
    }

    /**
     * Get all files, nullable.
     */
    override fun getFiles(): List<File> = fileMap.values.toList()

    /**
     * Subscribe config file, once it changed,  it will receive message to subscriber.
     */
    override fun observeFile(configId: String): Observable<File> {
        // Only the first observer of an id starts updateConfig(configId, 2) and creates the
        // observable.
        return configObservableMap.getOrPut(configId) {
            /*  First subscribe ,  force update to prefetch file because of cache not exist. */
            cloudconfig.updateConfig(configId, 2)
            // Unsubscribing removes the entry, so the next observeFile for that id creates a new
            // one and fetches again.
            Observable.Factory.create(
                onSubscribe = object : OnSubscribe<File> {
                    override fun call(subscriber: (File) -> Unit) {
                        // A new subscriber gets the cached file at once. With no file cached, it
                        // gets nothing, and getFile starts a check.
                        getFile(configId)?.let(subscriber)
                    }

                },
                onUnsubscribe = {
                    configObservableMap.remove(configId)
                }
            )
        }
    }



    fun watch(provider: DataProvider<*>) {

        // A provider may carry both markers, and each one is hooked up. A file equal to the cached
        // one is ignored, so listeners only see changes.
        if (provider is DataProviderMarker)

                (provider).observeFileChange { configId, file ->

                    if (fileMap[configId] == file) return@observeFileChange

                    /** put cache */
                    fileMap[configId] = file
                    /** notify all local listeners */
                    configObservableMap.filterKeys { configId == it }.forEach {
                        // Only the observable for this configId is notified.
                        it.value.emit(file)
                    }
                    log("on File configChanged: $configId -> $file ..")
                }

        if (provider is EntityProviderMarker) {
            (provider).observeEntityFileChange { configId, file ->

                        if (fileMap[configId] == file) return@observeEntityFileChange

                        /** put cache */
                        fileMap[configId] = file
                        /** notify all local listeners */
                        configObservableMap.filterKeys { configId == it }.forEach {
                            it.value.emit(file)
                        }
                        log("on File configChanged: $configId -> $file ..")
                    }
        }
    }


}
