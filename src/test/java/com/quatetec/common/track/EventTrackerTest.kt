/*
 * Tests that EventTracker keeps tracked events in track_events.json while disabled and, once
 * enabled, hands them to the reporter as one JSON array. Writes happen off the calling thread, so
 * waitFor polls every 20 ms for up to 5 seconds. After a report the stored file is deleted, but an
 * event stored while a report is under way stays for the next flush.
 */
package com.quatetec.common.track

import com.quatetec.common.utils.AppContext
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventTrackerTest {

    @Test
    fun eventsWaitOnDiskUntilEnabledThenReachTheReporter() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val file = File(AppContext.context.filesDir, "track_events.json")
        // Event ids in the stored file, or an empty list when the file is missing or only partly
        // written.
        fun stored() = runCatching {
            JSONArray(file.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("eventId") } }
        }.getOrDefault(emptyList())
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 5_000
            while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        }
        EventTracker.disable()
        EventTracker.track(JSONObject().put("eventId", "a"))
        EventTracker.track(JSONObject().put("eventId", "b"))
        waitFor { stored().size >= 2 }
        assertEquals(2, JSONArray(file.readText()).length())

        val reports = LinkedBlockingQueue<String>()
        // Enabling flushes both stored events in a single batch.
        EventTracker.enable { reports.add(it) }
        val batch = JSONArray(reports.poll(5, TimeUnit.SECONDS))
        assertEquals(setOf("a", "b"), (0 until batch.length()).map { batch.getJSONObject(it).getString("eventId") }.toSet())

        // While enabled, a new event reaches the reporter in a batch of its own.
        EventTracker.track(JSONObject().put("eventId", "c"))
        assertEquals("c", JSONArray(reports.poll(5, TimeUnit.SECONDS)).getJSONObject(0).getString("eventId"))
        waitFor { !file.exists() }
        assertFalse("stored events are cleared after the report", file.exists())
        EventTracker.disable()
        // Once disabled, no further report is queued.
        assertTrue(reports.isEmpty())

        // an event stored while the flush's report is under way waits for the next flush
        EventTracker.track(JSONObject().put("eventId", "d"))
        waitFor { stored() == listOf("d") }
        // The reporter stores e and waits until the file holds d then e before it returns. The
        // flush then removes only the d it sent, which leaves e.
        EventTracker.enable { batch ->
            EventTracker.track(JSONObject().put("eventId", "e"), persistence = true)
            waitFor { stored() == listOf("d", "e") }
            reports.add(batch)
        }
        assertEquals("d", JSONArray(reports.poll(5, TimeUnit.SECONDS)).getJSONObject(0).getString("eventId"))
        waitFor { stored() == listOf("e") }
        assertEquals(listOf("e"), stored())
        EventTracker.disable()
    }
}
