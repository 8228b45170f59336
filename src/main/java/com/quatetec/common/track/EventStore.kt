/*
 * Keeps tracking events as one JSON array in a file under the app's files directory, and rewrites
 * the whole file on every change. Each public call takes a single mutex, then reads, changes and
 * writes the file on the IO dispatcher. The private helpers do not lock, so they rely on the
 * caller already holding the mutex; calling a locking method from inside one would suspend forever
 * because Mutex is not reentrant. Read and write errors are swallowed.
 */
package com.quatetec.common.track

import com.quatetec.common.utils.AppContext
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object EventStore {
    /**
     * Resolved on first use; when the files directory is null it stays null, so reads return empty
     * lists and writes do nothing.
     */
    private val eventsFile: File? by lazy {
        createEventsFile()
    }
    
    private val mutex = Mutex()
    
    private fun createEventsFile(): File? {
        val filesDir = AppContext.context.filesDir
        return filesDir?.let { File(it, "track_events.json") }
    }
    
    private suspend fun trimIfOversized() {
        withContext(Dispatchers.IO) {
            eventsFile?.let { file ->
                if (file.exists() && file.length() > 1024 * 1024) {
                    // The caller already holds the mutex, so the file is deleted directly
                    file.delete()
                }
            }
        }
    }
    
    /**
     * Deletes the first [count] stored events; events appended after they were loaded stay.
     */
    suspend fun clearEvents(count: Int) {
        mutex.withLock {
            // Example: with 5 stored and count 3, events 4 and 5 remain; a count of 5 or more
            // leaves nothing.
            val rest = readEvents().drop(count)
            withContext(Dispatchers.IO) {
                eventsFile?.delete()
            }
            // When nothing remains no file is written, and readEvents treats a missing file as
            // empty.
            if (rest.isNotEmpty()) writeEvents(JSONArray(rest))
        }
    }
    
    suspend fun loadEvents(): List<JSONObject> = mutex.withLock {
        readEvents()
    }
    
    private suspend fun readEvents(): List<JSONObject> = withContext(Dispatchers.IO) {
        eventsFile?.let { file ->
            if (!file.exists()) return@withContext emptyList()
            
            return@withContext try {
                FileReader(file).use { reader ->
                    val jsonArray = JSONArray(reader.readText())
                    (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }
                }
            } catch (e: Exception) {
                // Malformed JSON or a non-object entry yields an empty list, so the next append
                // overwrites the file with only the new event.
                emptyList()
            }
        }
        emptyList()
    }
    
    suspend fun appendEvent(event: JSONObject) {
        mutex.withLock {
            // Once the file passes 1,048,576 bytes every stored event is dropped, not just the
            // oldest.
            trimIfOversized()
            val events = readEvents().toMutableList()
            val jsonArray = JSONArray().apply {
                events.forEach { put(it) }
                put(event)
            }
            writeEvents(jsonArray)
        }
    }
    
    private suspend fun writeEvents(events: JSONArray) = withContext(Dispatchers.IO) {
        eventsFile?.let { file ->
            try {
                FileWriter(file).use { writer ->
                    writer.write(events.toString())
                }
            } catch (e: Exception) {
                // Ignore write errors
            }
        }
    }
}
