/*
 * Tests that a data push flagged isQlog makes the app upload the asked days of Logan log files and
 * report the outcome as a technical_report event. Each test first starts the backend stub. Then
 * logger() rebuilds the log sink, saves the device id and routes tracked events into the reports
 * queue. qlog() delivers a push through MessagingService, and report() waits for the outcome.
 * Uploads are read back from the stub by their taskId_ file name prefix, and the @After hook
 * disables the tracker so the next test's enable starts fresh.
 */
package com.quatetec.common.log

import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.quatetec.TestEnv
import com.quatetec.common.pushnotifications.MessagingService
import com.quatetec.common.track.EventTracker
import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import logging.LoggerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Remote log retrieval: a push with isQlog="true" uploads the asked days of Logan files to the backend. */
@RunWith(RobolectricTestRunner::class)
class LogRetrievalTest {
    /**
     * Filled from the tracker's batch callback and drained by report(), so a blocking queue
     * carries each report across threads.
     */
    private val reports = LinkedBlockingQueue<JSONObject>()

    /** LoggerManager's Logan sink for this test's application and apiHost, once the app's own init has run. */
    private fun logger() {
        // Logging one line sets off LoggerManager's own initialisation. The reflective read of the
        // private sink field waits until that init has set it, so the replacement on the next step
        // lands after it.
        AppLog.info("LogRetrievalTest", "start")
        val sink = LoggerManager::class.java.getDeclaredField("sink").apply { isAccessible = true }
        TestEnv.idleUntil { sink.get(null) != null }
        // Builds the sink again from buildConfig() so it reflects the current application and
        // apiHost; the failure test changes apiHost first and relies on this rebuild.
        LoggerManager.setSink(LoggerFactory.instance.create(LoggerManager.buildConfig()))
        // This saved id must match a push's deviceId; the last test removes it to show that
        // nothing is uploaded.
        TestEnv.app().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit()
            .putString("qpon_device_id", "device-7").commit()
        // Keeps only technical_report events from each JSON batch and queues their properties
        // object.
        EventTracker.enable { batch ->
            val events = JSONArray(batch)
            (0 until events.length()).map { events.getJSONObject(it) }.filter { it.getString("eventId") == "technical_report" }
                .forEach { reports.add(it.getJSONObject("properties")) }
        }
    }

    @After
    fun stopReports() = EventTracker.disable()

    /**
     * Builds a new MessagingService for every push. retentionPolicy "2" asks for two days of logs,
     * today and yesterday.
     */
    private fun qlog(taskId: String, deviceId: String) =
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("isQlog", "true"); putString("retentionPolicy", "2"); putString("taskId", taskId); putString("deviceId", deviceId)
        }))

    /**
     * Waits up to 15 seconds, and a null poll becomes an assertion error so a missing report fails
     * with a clear message.
     */
    private fun report(): JSONObject = reports.poll(15, TimeUnit.SECONDS) ?: throw AssertionError("no upload report")

    @Test
    fun qlogPushUploadsTheAskedDaysOncePerTaskAndReportsIt() {
        val backend = TestEnv.backend()
        logger()
        // Written today, and looked for later in today's uploaded file.
        AppLog.info("Checkout", "paid order 42")
        // Files under logan_logs are named by day in this form. Yesterday's file is written by
        // hand so the two-day window has a second file to send.
        val day = SimpleDateFormat("yyyy-MM-dd")
        val today = day.format(System.currentTimeMillis())
        val yesterday = day.format(System.currentTimeMillis() - 24 * 3600_000L)
        File(TestEnv.app().filesDir, "logan_logs/$yesterday").writeText("1\tyesterday's line\n")

        qlog("task-1", "device-7")

        val report = report()
        assertEquals("task-1", report.getString("taskId"))
        assertEquals("success", report.getString("result"))
        assertEquals(2, report.getInt("retentionPolicy"))
        assertEquals("push", report.getString("source"))
        val uploads = backend.uploads().filter { it.fileName().startsWith("task-1_") }
        // With retentionPolicy 2 exactly two files go up, each named taskId_day.copy.
        assertEquals(setOf("task-1_$today.copy", "task-1_$yesterday.copy"), uploads.map { it.fileName() }.toSet())
        assertTrue(uploads.all { it.path() == "/nodePublic/clientLog/uploadLog" && it.fields()["target"] == "qlogs/" })
        assertTrue(String(uploads.single { it.fileName().contains(today) }.bytes()).contains("paid order 42"))

        // Neither the repeated task-1 nor the push for another device yields a report, so the next
        // report() reads task-3's, and task-1 still has only its two uploads.
        qlog("task-1", "device-7") // done already
        qlog("task-2", "another-device") // not this device
        qlog("task-3", "device-7")
        assertEquals("task-3", report().getString("taskId"))
        assertEquals(2, backend.uploads().count { it.fileName().startsWith("task-1_") })
        assertEquals(0, backend.uploads().count { it.fileName().startsWith("task-2_") })
    }

    @Test
    fun aFailedUploadIsReportedAndTheTaskMayRunAgain() {
        val backend = TestEnv.backend()
        val app = TestEnv.app()
        // Points apiHost at a port with nothing listening so the upload fails; logger() then
        // rebuilds the sink with this host.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("apiHost", "http://localhost:1") // nothing listens there
        logger()
        AppLog.info("Checkout", "paid order 43")

        qlog("task-9", "device-7")
        val failed = report()
        assertEquals("task-9", failed.getString("taskId"))
        assertEquals("failure", failed.getString("result"))
        assertTrue(failed.getString("reason").isNotBlank())

        // A new backend stub and a rebuilt sink restore a reachable host. The same task id then
        // runs again, because a failed task is not recorded as done.
        TestEnv.backend()
        logger()
        qlog("task-9", "device-7")
        assertEquals("success", report().getString("result"))
        assertTrue(backend.uploads().any { it.fileName().startsWith("task-9_") })
    }

    @Test
    fun withNoDeviceIdSavedAPushNamingAnyDeviceUploadsNothing() {
        val backend = TestEnv.backend()
        logger()
        // Removes the id after logger() has saved it.
        TestEnv.app().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit().remove("qpon_device_id").commit()
        qlog("task-5", "device-5")
        // Three seconds without a report show that the push was ignored.
        assertEquals(null, reports.poll(3, TimeUnit.SECONDS))
        assertEquals(0, backend.uploads().count { it.fileName().startsWith("task-5_") })
    }
}
