/*
 * Stores tracking events as one JSON array in a single app-private file, and every public call is
 * serialized by one coroutine Mutex. save reads the whole array, appends the event and rewrites
 * the file. loadAll returns the current list. clearAll drops the first count events and rewrites
 * the rest, so events saved after a load survive the clear. File work runs on Dispatchers.IO, and
 * read or write errors are swallowed.
 */
package com.quatetec.common.track

import com.quatetec.common.utils.AppContextProvider

import java.io.File
import java.io.FileReader
import java.io.FileWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

object FileLocalStorage {
    private val mutex = Mutex()

    /**
     * 本地存储文件。使用延迟初始化方式，即 storageFile 只会被初始化一次
     */
    private val storageFile: File? by lazy { createStorageFile() }

    /**
     * 读取文件中现有数据
     */
    private suspend fun readEvents(): List<JSONObject> = withContext(Dispatchers.IO) {
        storageFile?.takeIf { it.exists() }?.let { file ->
            try {
                FileReader(file).use { fileReader ->
                    val jsonArray = JSONArray(fileReader.readText())
                    (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }
                }
            } catch (e: Exception) {
                // A malformed or unreadable file counts as empty, so the next save overwrites it
                // with only the new event.
                emptyList()
            }
        } ?: emptyList()
    }

    /**
     * 将数据写入文件中
     */
    private suspend fun writeEvents(events: JSONArray) = withContext(Dispatchers.IO) {
        try {
            FileWriter(storageFile!!).use { it.write(events.toString()) }
        } catch (e: Exception) {
            // 写入失败时忽略
        }
    }

    /**
     * 文件清理。当超过 1M 时，执行清理
     */
    private suspend fun cleanUpIfNecessary() = withContext(Dispatchers.IO) {
        val file = storageFile
        // The limit is 1048576 bytes (1 MiB). Past it, the whole file is deleted rather than
        // trimmed.
        if (file != null && file.exists() && file.length() > 1048576L) {
            // 调用方已持有 mutex，这里直接删除文件
            file.delete()
        }
    }

    /**
     * 保存一条事件，追加到现有数据之后
     */
    suspend fun save(event: JSONObject) {
        mutex.withLock {
            // Cleanup runs before the read, so after a deletion the new event starts a fresh
            // array.
            cleanUpIfNecessary()
            val existingEvents = readEvents()
            JSONArray().apply {
                existingEvents.forEach { put(it) }
                put(event)
            }.also { writeEvents(it) }
        }
    }

    /**
     * 读取文件中所有数据
     */
    suspend fun loadAll(): List<JSONObject> {
        return mutex.withLock {
            readEvents()
        }
    }

    /**
     * 清空文件数据：删除前 count 条事件，读取之后新保存的事件保留
     */
    suspend fun clearAll(count: Int) {
        mutex.withLock {
            // Example: with 5 stored events and count 3, rest holds events 4 and 5. If count is at
            // least 5, rest is empty and the file stays deleted.
            val rest = readEvents().drop(count)
            withContext(Dispatchers.IO) {
                storageFile?.delete()
            }
            if (rest.isNotEmpty()) writeEvents(JSONArray(rest))
        }
    }

    /**
     * 返回 track_events.json 文件对象，文件目录不可用时返回 null
     */
    private fun createStorageFile(): File? {
        return AppContextProvider.getContext().filesDir?.let { File(it, "track_events.json") }
    }
}
