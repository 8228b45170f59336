/*
 * Checks the logging path from AppLog and LoggerManager. With the configured sink, an info call
 * must reach a file under filesDir/logan_logs as one JSON line that carries the level, tag, data,
 * device context and event fields. With a recording sink, each LoggerManager level must call its
 * own sink method in order.
 */
package com.quatetec.common.log

import com.quatetec.common.utils.AppContext
import java.io.File
import logging.LoggerFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLogTest {

    /**
     * Polls every 50 ms for up to 5 s, because the sink writes asynchronously. It returns the
     * first line containing the marker, or null.
     */
    private fun waitForLine(dir: File, marker: String): String? {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            dir.listFiles()?.flatMap { it.readLines() }?.firstOrNull { it.contains(marker) }?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun infoReachesTheConfiguredSinkAsOneJsonLine() {
        // Set before the sink is built, because the line is looked for under AppContext.context's
        // filesDir.
        AppContext.application = RuntimeEnvironment.getApplication()
        LoggerManager.setSink(LoggerFactory.instance.create(LoggerManager.buildConfig()))

        AppLog.info("OrderPage", "opened order 42")

        val line = waitForLine(File(AppContext.context.filesDir, "logan_logs"), "opened order 42")
        assertNotNull("a log line was written", line)
        // Only the text after the first tab is JSON; the part before it is the file's line prefix.
        val json = JSONObject(line!!.substringAfter('\t'))
        assertEquals("INFO", json.getString("level"))
        assertEquals("OrderPage", json.getString("tag"))
        // Checked with startsWith, because data may carry more after the message.
        assertTrue(json.getString("data").startsWith("opened order 42"))
        assertEquals("Android", json.getJSONObject("context").getString("appPlatform"))
        assertEquals(System.getProperty("os.version"), json.getJSONObject("context").getString("kernelVersion"))
        assertTrue(json.getJSONObject("event").has("deviceId"))
    }

    @Test
    fun eachLevelReachesItsOwnSinkMethod() {
        val seen = mutableListOf<String>()
        // The recording sink only notes which method ran, so the test checks dispatch and not
        // formatting.
        LoggerManager.setSink(object : EventLogger {
            override fun logInfo(tag: String, o: Any?, d: LoggerEventData) { seen += "info" }
            override fun logDebug(tag: String, o: Any?, d: LoggerEventData) { seen += "debug" }
            override fun logWarn(tag: String, o: Any?, d: LoggerEventData) { seen += "warn" }
            override fun logError(tag: String, o: Any?, t: Throwable?, d: LoggerEventData) { seen += "error" }
            // logEvent is not counted, because none of the level calls below should reach it.
            override fun logEvent(r: Int?, time: Long, tag: String?, token: LogRetrieveTaskIdCache.RunningTaskToken?, what: String?) {}
        })
        val data = LoggerEventData()
        LoggerManager.logDebug("t", "m", data)
        LoggerManager.logInfo("t", "m", data)
        LoggerManager.logWarn("t", "m", data)
        LoggerManager.logError("t", "m", null, data)
        assertEquals(listOf("debug", "info", "warn", "error"), seen)
    }
}
