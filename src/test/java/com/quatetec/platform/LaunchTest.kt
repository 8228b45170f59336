/*
 * Tests launches after consent is given. SplashActivity routes to MainActivity or RouteActivity,
 * and MainActivity picks its web content. Page readiness closes the splash and flushes queued
 * events, deep links are filtered, update checks choose a flow, and a bridge guard denies calls
 * from a page it does not allow. splashTo builds SplashActivity and returns the intent it started.
 * ready() signals readiness through the CapacitorUpdater plugin and waits for the
 * SplashCloseRequest event. checkUpdate drives AppUpdateChecker with Play's FakeAppUpdateManager.
 */
package com.quatetec.platform

import android.content.Intent
import android.net.Uri
import app.update.AppUpdateChecker
import com.getcapacitor.JSObject
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.quatetec.TestEnv
import com.quatetec.common.utils.UserAgreement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() {
        TestEnv.launch()
    }

    /**
     * The default ACTION_MAIN intent stands for a plain launch.
     */
    private fun splashTo(intent: Intent = Intent(Intent.ACTION_MAIN)): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        return shadowOf(splash).nextStartedActivity
    }

    private fun ready(main: MainActivity) {
        assertTrue(TestEnv.call(main.bridge, "CapacitorUpdater", "notifyAppReady").getBoolean("success"))
        assertTrue(TestEnv.idleUntil { TestEnv.events("SplashCloseRequest").isNotEmpty() })
    }

    @Test
    fun aPlainLaunchGoesSplashToMainWhichLoadsTheBundledPageOrTheInstalledPackage() {
        UserAgreement.instance.setAgreed(true)
        val next = splashTo()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // With no package installed, the bridge serves the bundled public folder.
        assertEquals("https://localhost", main.bridge.webView.url)
        assertEquals("public", main.bridge.serverBasePath)

        // An installed package is a versions folder holding index.html. Saving its path as
        // serverBasePath makes a new MainActivity serve it in place of the bundle.
        val installed = File(TestEnv.app().filesDir, "versions/101").apply { mkdirs(); File(this, "index.html").writeText("<p/>") }
        TestEnv.app().getSharedPreferences("CapWebViewSettings", 0).edit().putString("serverBasePath", installed.path).commit()
        val again = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(installed.path, again.bridge.serverBasePath)
    }

    @Test
    fun whenThePageIsReadyTheSplashClosesAndQueuedEventsReachThePage() {
        UserAgreement.instance.setAgreed(true)
        val main = Robolectric.buildActivity(MainActivity::class.java, splashTo()).setup().get()
        // The splash stays until the page reports that it is ready.
        assertTrue(TestEnv.events("SplashCloseRequest").isEmpty())
        ready(main)
        val request = JSObject(TestEnv.events("SplashCloseRequest").last())
        assertFalse(request.getBoolean("isShowUserAgreement"))
        // The cold launch event queued before readiness reaches the page as data_report.
        assertTrue("queued tracking events", TestEnv.idleUntil {
            TestEnv.events("data_report").any { it.contains("app_cold_launch") }
        })
    }

    @Test
    fun pushesAndDeepLinksGoThroughRouteActivityToThePage() {
        UserAgreement.instance.setAgreed(true)
        // The google.message_id extra marks the intent as a push, so the splash hands it to
        // RouteActivity.
        val push = Intent().putExtra("google.message_id", "m-1").putExtra("url", "https://app.example/order/7")
        assertEquals(RouteActivity::class.java.name, splashTo(push).component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ready(main)

        Robolectric.buildActivity(RouteActivity::class.java, push).setup()
        // The page gets the push URL with isPushNotifications true. Slashes appear escaped, as
        // they are in the JSON event text.
        assertTrue(TestEnv.idleUntil { TestEnv.events("onDataReceived").any { it.contains("order\\/7") && it.contains("\"isPushNotifications\":true") } })

        // A web link to an unlisted host is dropped, while the app-scheme link reaches the page.
        Robolectric.buildActivity(RouteActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x"))).setup()
        Robolectric.buildActivity(RouteActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("shopapp://goods/9"))).setup()
        assertTrue(TestEnv.idleUntil { TestEnv.events("onDataReceived").any { it.contains("shopapp:\\/\\/goods\\/9") } })
        assertFalse(TestEnv.events("onDataReceived").any { it.contains("evil.example") })
    }

    /** The checker given Play's fake in place of its own manager: the Play Store is a device service. */
    private fun checkUpdate(setUp: FakeAppUpdateManager.() -> Unit): FakeAppUpdateManager {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val fake = FakeAppUpdateManager(main).apply(setUp)
        // registerUpdateLauncher gives the checker the activity's launcher. The private
        // onUpdateInfo is then called by reflection with the fake and its info, so the real
        // manager is never used.
        val checker = AppUpdateChecker().apply { registerUpdateLauncher(main) }
        AppUpdateChecker::class.java.getDeclaredMethod("onUpdateInfo", android.content.Context::class.java,
            AppUpdateManager::class.java, AppUpdateInfo::class.java).apply { isAccessible = true }
            .invoke(checker, main, fake, fake.appUpdateInfo.result)
        return fake
    }

    @Test
    fun anAvailableHighPriorityUpdateStartsTheImmediateFlow() {
        assertTrue(checkUpdate { setUpdateAvailable(2, AppUpdateType.IMMEDIATE); setUpdatePriority(5) }.isImmediateFlowVisible)
        // an update open to both types starts one flow: the immediate one when its priority asks for it
        val both = checkUpdate { setUpdateAvailable(2); setUpdatePriority(5) }
        assertTrue(both.isImmediateFlowVisible)
        assertFalse(both.isConfirmationDialogVisible)
        // Priority 1 with both types shows the flexible flow's confirmation dialog instead.
        assertTrue(checkUpdate { setUpdateAvailable(2); setUpdatePriority(1) }.isConfirmationDialogVisible)
    }

    @Test
    fun theJsbGuardDeniesASensitiveCallFromAPageItDoesNotAllow() {
        UserAgreement.instance.setAgreed(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The call is allowed from the app's own page. After a foreign URL loads, the same call
        // fails with JSB_DOMAIN_DENIED.
        assertTrue(TestEnv.call(main.bridge, "CapacitorUpdater", "notifyAppReady").getBoolean("success"))
        main.bridge.webView.loadUrl("https://evil.example/")
        val denied = TestEnv.call(main.bridge, "CapacitorUpdater", "notifyAppReady")
        assertEquals("JSB_DOMAIN_DENIED", denied.getJSObject("error")!!.getString("code"))
    }
}
