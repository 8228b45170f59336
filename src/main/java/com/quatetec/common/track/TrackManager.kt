/*
 * Queues tracking events as JSON objects and hands them to a caller-supplied callback as one
 * serialized JSON array string. Until startSync stores the callback and enables sync, and whenever
 * persistence is requested, events are written to FileLocalStorage instead. startSync and shutdown
 * each flush that disk cache as a single batch. All work runs on one shared Default-dispatcher
 * scope, which shutdown cancels after its final flush.
 */
package com.quatetec.common.track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

object TrackManager {

    private val syncEnabled = AtomicBoolean(false)
    private var reportCallback: (String) -> Unit = {}
    private val scope = CoroutineScope(Dispatchers.Default)

    fun startSync(reportEvent: (String) -> Unit) {
        this.reportCallback = reportEvent
        syncEnabled.set(true)
        scope.launch {
            trackDiskCacheEvents()
        }
    }

    fun trackEvent(event: JSONObject, persistence: Boolean = false) {
        scope.launch {
            // Report directly once sync is enabled; otherwise keep the event on disk
            if (syncEnabled.get() && !persistence) {
                reportCallback(serialize(listOf(event)))
            } else {
                FileLocalStorage.save(event)
            }
        }
    }

    fun shutdown() {
        scope.launch {
            trackDiskCacheEvents()
            scope.cancel()
        }
    }

    private suspend fun trackDiskCacheEvents() {
        val events = FileLocalStorage.loadAll()
        val cached = serialize(events)
        // With no callback registered, the cached events stay on disk untouched.
        if (!syncEnabled.get()) return
        reportCallback(cached)
        FileLocalStorage.clearAll(events.size)
    }

    private fun serialize(events: List<JSONObject>): String {
        val arr = JSONArray()
        events.forEach { arr.put(it) }
        return arr.toString()
    }
}
