/*
 * Sends JSON events to a reporter callback while enabled and otherwise queues them in EventStore.
 * enable stores the callback and replays the stored queue on the IO dispatcher. Each track call
 * runs in its own coroutine, so events may reach the reporter or the store out of call order.
 */
package com.quatetec.common.track

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object EventTracker {

    private var reporter: (String) -> Unit = ::discard
    private val enabled = AtomicBoolean(false)
    private val scope = CoroutineScope(Dispatchers.IO)

    fun enable(reportEvent: (String) -> Unit) {
        reporter = reportEvent
        enabled.set(true)
        scope.launch {
            flush()
        }
    }

    fun disable() {
        enabled.set(false)
        reporter = ::skip
    }

    /**
     * With persistence true the event is always stored, even while enabled, and is sent only by
     * the flush of a later enable call.
     */
    fun track(event: JSONObject, persistence: Boolean = false) {
        scope.launch {
            if (enabled.get() && !persistence) {
                reporter.invoke(toJsonString(listOf(event)))
            } else {
                EventStore.appendEvent(event)
            }
        }
    }

    private suspend fun flush() {
        val events = EventStore.loadEvents()
        val eventStr = toJsonString(events)
        // Checked after loading, so a disable that happens meanwhile leaves the loaded events
        // stored.
        if (!enabled.get()) return

        reporter(eventStr)

        // Clear only after reporter returns, and only the events it got: events stored meanwhile
        // wait for the next flush. An exception thrown by reporter leaves the events stored.
        EventStore.clearEvents(events.size)
    }

    private fun toJsonString(list: List<JSONObject>): String {
        val jsonArray = JSONArray()

        for (obj in list) {
            jsonArray.put(obj)
        }

        return jsonArray.toString()
    }

    private fun discard(msg: String) {}

    private fun skip(msg: String) {}
}
