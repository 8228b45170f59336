/*
 * Drives RNActivity under Robolectric and reads the events the React context's emitter recorded,
 * to check the startup path. That path covers consent on the first run and the splash held until
 * JS reports ready or the main looper has run for 5000 ms. It also covers pushes, links, new
 * intents and activity results forwarded to JS as events. Every screen is started through start,
 * which records its controller so that reset can tear it down before and after each test. reset
 * then clears InitStateLiveData and drains the main looper. RnScreen wraps the same controller to
 * call plugins as JS would.
 */
package com.quatetec.platform.rn

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.view.View
import com.capacitorjs.plugins.qpon.InitStateLiveData
import com.facebook.react.ReactApplication
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.DeviceEventManagerModule.RecordingEventEmitter
import com.quatetec.TestEnv
import com.quatetec.common.utils.UserAgreement
import com.quatetec.platform.R
import com.quatetec.platform.RNActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAppTask
import java.time.Duration
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class RNActivityTest {
    /**
     * Controllers of every screen the current test started; reset destroys them and empties the
     * list.
     */
    private val started = ArrayList<ActivityController<RNActivity>>()

    /**
     * InitStateLiveData and the event bus outlive the test: the screens are closed, so they stop
     * observing, and the posted state is delivered before the next test starts.
     */
    @Before
    @After
    fun reset() {
        // Each screen goes through pause, stop and destroy in lifecycle order, so it stops
        // observing before the shared state is reset below.
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        TestEnv.backend()
        InitStateLiveData.reset()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setClass points the caller's intent at RNActivity and keeps its extras and action. setup
     * runs the activity through create, start and resume before the controller is recorded.
     */
    private fun start(intent: Intent): ActivityController<RNActivity> =
        Robolectric.buildActivity(RNActivity::class.java, intent.setClass(TestEnv.app(), RNActivity::class.java)).setup().also { started.add(it) }

    /** What JS received: the events the React context's emitter was given. */
    private fun events(activity: Activity): List<DeviceEventManagerModule.Event> =
        ((activity.application as ReactApplication).reactNativeHost.reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) as RecordingEventEmitter).emittedEvents

    /**
     * Keeps, in the order they were emitted, the payloads of events with this name, cast to
     * String. The tests parse these payloads as JSON.
     */
    private fun data(activity: Activity, name: String) = events(activity).filter { it.name == name }.map { it.data as String }

    /** While the splash is kept on screen, the content view refuses to draw. */
    private fun splashKept(activity: Activity) = activity.findViewById<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw()

    @Test
    fun firstRunAsksConsentStartsTheDeviceSdksOnAgreeAndClosesSplashWhenJsIsReady() {
        UserAgreement.instance.setAgreed(false)
        // The extras become the React launch options, and the Int extra stays an Int, as the
        // asserts below check.
        val screen = RnScreen(start(Intent().putExtra("from", "banner").putExtra("count", 3)))
        val activity = screen.activity

        val options = activity.reactActivityDelegate.startedLaunchOptions
        assertEquals("banner", options.getString("from"))
        assertEquals(3, options.getInt("count"))
        // While consent is pending the splash is not held, so the consent dialog can be seen.
        assertFalse("no splash over the consent dialog", splashKept(activity))
        // Before consent, every identifier getStdID returns is an empty string, so filtering out
        // empty values must leave an empty map.
        assertEquals(emptyMap<String, Any?>(), screen.call("Device", "getStdID").value!!.filterValues { it != "" })
        val dialog = activity.supportFragmentManager.findFragmentByTag("UserNoticeDialog")!!
        // Tapping the dialog's action button agrees. After that getStdID returns a non-empty guid,
        // and still no splash close has been requested.
        dialog.requireView().findViewById<View>(R.id.actionButton).performClick()
        assertTrue((screen.call("Device", "getStdID").value!!["guid"] as String).isNotEmpty())
        assertTrue(data(activity, "SplashCloseRequest").isEmpty())

        // notifyAppReady is the JS readiness signal. The close request and the data report follow
        // asynchronously, hence the wait.
        screen.call("Upgrade", "notifyAppReady")
        TestEnv.idleUntil { data(activity, "SplashCloseRequest").isNotEmpty() && data(activity, "data_report").isNotEmpty() }
        val close = JSONObject(data(activity, "SplashCloseRequest").single())
        // isShowUserAgreement is true here, where consent was asked in this run. It is false in
        // the agreed run below.
        assertTrue(close.getBoolean("isShowUserAgreement"))
        assertTrue(close.getBoolean("isApplication"))
        assertTrue(JSONObject(data(activity, "data_report").first()).has("trackEvents"))
    }

    @Test
    fun agreedRunKeepsSplashUntilTimeoutThenHandsThePushAndLinksToJs() {
        UserAgreement.instance.setAgreed(true)
        val push = Intent().putExtra("google.message_id", "m1").putExtra("url", "/orders/5")
        val controller = start(push)
        val activity = controller.get()
        val screen = RnScreen(controller)

        assertTrue(splashKept(activity))
        // Advancing the main looper by 5000 ms lets the splash timeout fire while JS is still not
        // ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        assertFalse("the timeout closes the splash", splashKept(activity))
        assertTrue("nothing is routed before JS is ready", data(activity, "onDataReceived").isEmpty())

        screen.call("Upgrade", "notifyAppReady")
        TestEnv.idleUntil { data(activity, "onDataReceived").isNotEmpty() }
        assertFalse(JSONObject(data(activity, "SplashCloseRequest").single()).getBoolean("isShowUserAgreement"))
        // The launch push arrives as one event: isPushNotifications is set, url is copied from the
        // extra, and the original extras sit under data.
        val pushed = JSONObject(data(activity, "onDataReceived").single())
        assertTrue(pushed.getBoolean("isPushNotifications"))
        assertEquals("/orders/5", pushed.getString("url"))
        assertEquals("m1", pushed.getJSONObject("data").getString("google.message_id"))

        // a link on a host the app does not serve is dropped; an allowed one reaches JS, and the screen stays
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("shopapp://goods/9")))
        TestEnv.idleUntil { data(activity, "onDataReceived").size > 1 }
        // drop(1) skips the push event, so only the shopapp link reached JS. A null
        // nextStartedActivity shows that neither link opened another screen.
        assertEquals(listOf("shopapp://goods/9"), data(activity, "onDataReceived").drop(1).map { JSONObject(it).getString("url") })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun nativeBridgeModuleSendsHostEventsToJs() {
        UserAgreement.instance.setAgreed(true)
        val controller = start(Intent().putExtra("tab", "home"))
        val activity = controller.get()
        // The resume inside setup has already emitted onResume.
        assertNotNull(events(activity).firstOrNull { it.name == "onResume" })

        controller.pause()
        assertEquals("App onHostPause", data(activity, "onPause").single())
        controller.newIntent(Intent().putExtra("orderId", "42"))
        // The extras of a new intent reach JS as a JSON object under onIntentParams.
        assertEquals("42", JSONObject(data(activity, "onIntentParams").single()).getString("orderId"))
        // Only request 1001 with RESULT_OK is forwarded, with the result's extras.
        activity.onActivityResult(1002, Activity.RESULT_OK, Intent().putExtra("paid", true))
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, Intent().putExtra("paid", true))
        activity.onActivityResult(1001, Activity.RESULT_OK, Intent().putExtra("paid", true))
        // single() also proves that the two other results sent nothing.
        assertTrue(JSONObject(data(activity, "onActivityResult").single()).getBoolean("paid"))
    }

    @Test
    fun aConfigurationChangeRecreatesTheScreenAndKeepsTheAppsTask() {
        UserAgreement.instance.setAgreed(true)
        // One fake app task is registered so the test can see whether recreating the screen
        // finishes and removes it.
        val task = ShadowAppTask.newInstance()
        shadowOf(TestEnv.app().getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        val controller = start(Intent())
        val before = controller.get()
        // recreate destroys the activity and builds a new instance, as a configuration change
        // does.
        controller.recreate()
        assertTrue(controller.get() !== before)
        assertFalse(shadowOf(task).isFinishedAndRemoved)
    }
}
