/*
 * Checks the Logger plugin end to end. Each call from the page must appear in the log files under
 * filesDir/logan_logs as a JSON line with its level, tag and eventData. retrieveLog hands its JSON
 * to the retrieval code, whose complaint is logged. Missing eventData or an empty bizNode is
 * rejected. Each test installs its own sink through LoggerManager.setSink, so settings from
 * earlier tests do not carry over.
 */
package com.capacitorjs.plugins.qpon

import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import com.quatetec.common.log.LoggerManager
import java.io.File
import logging.LoggerFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggerPluginTest {
    /** The JSON of the first line in today's log files that contains [marker]. */
    private fun logged(marker: String): JSONObject? {
        // The files are written off the calling thread, so the directory is polled until some file
        // holds a line containing the marker, or until idleUntil gives up and null comes back.
        val dir = File(TestEnv.app().filesDir, "logan_logs")
        var line: String? = null
        TestEnv.idleUntil { line = dir.listFiles()?.flatMap { it.readLines() }?.firstOrNull { it.contains(marker) }; line != null }
        // A stored line is a prefix, a tab, then the JSON, so only the part after the first tab is
        // parsed.
        return line?.let { JSONObject(it.substringAfter('\t')) }
    }

    @Test
    fun eachLevelIsWrittenWithThePagesEventData() {
        val bridge = TestEnv.mainActivity().bridge
        // Level 0 lets debug through, which the default config would not write; the loop below
        // relies on that for "debug".
        LoggerManager.setSink(LoggerFactory.instance.create(LoggerManager.buildConfig().setLogLevel(0))) // debug too
        // Each pair links a plugin method to the level string it must produce. For example, "warn"
        // must write "level":"WARN".
        for ((method, level) in listOf("debug" to "DEBUG", "info" to "INFO", "warn" to "WARN", "error" to "ERROR")) {
            // The data text contains the method name, so each pass finds its own line and not one
            // from an earlier level.
            val options = JSObject().put("tag", "Cart").put("data", "checkout $method")
                .put("eventData", JSObject().put("bizNode", "cart").put("userId", "u1"))
            assertTrue(TestEnv.call(bridge, "Logger", method, options).getBoolean("success"))
            val line = logged("checkout $method")
            assertNotNull(method, line)
            assertEquals(level, line!!.getString("level"))
            assertEquals("Cart", line.getString("tag"))
            assertEquals("cart", line.getJSONObject("event").getString("bizNode"))
            assertEquals("u1", line.getJSONObject("event").getString("userId"))
        }
    }

    @Test
    fun retrieveLogHandsTheRequestToRetrieveLogUtils() {
        val bridge = TestEnv.mainActivity().bridge
        LoggerManager.setSink(LoggerFactory.instance.create(LoggerManager.buildConfig()))
        // The plugin answers success at once, so the outcome of a retentionPolicy of 9 can only be
        // seen in the log.
        assertTrue(TestEnv.call(bridge, "Logger", "retrieveLog", JSObject().put("jsonStr", "{\"retentionPolicy\":9}")).getBoolean("success"))
        val line = logged("invalid retentionPolicy - 9") // RetrieveLogUtils's answer to a policy outside 1..7
        assertEquals("RetrieveLogUtils", line!!.getString("tag"))
    }

    @Test
    fun eventDataAndItsBizNodeAreRequired() {
        val bridge = TestEnv.mainActivity().bridge
        fun error(options: JSObject) = TestEnv.call(bridge, "Logger", "info", options).getJSObject("error")!!.getString("message")
        assertEquals("eventData is null", error(JSObject().put("data", "x")))
        // An empty bizNode and an absent one (the next line) give the same message.
        assertEquals("bizNode is not empty", error(JSObject().put("eventData", JSObject().put("bizNode", ""))))
        assertEquals("bizNode is not empty", error(JSObject().put("eventData", JSObject().put("userId", "u1"))))
    }
}
