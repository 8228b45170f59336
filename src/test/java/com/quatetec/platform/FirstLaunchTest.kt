/*
 * Drives a first launch before consent is given. MainActivity shows the notice dialog, its link
 * opens CtaActivity, and agreeing starts the config request, the device id setup and the
 * page-ready splash close. TestEnv.launch() prepares the launch and returns the backend stub that
 * the config request reaches. Each of these results comes after the call that starts it, so
 * idleUntil waits for it.
 */
package com.quatetec.platform

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import app.device.DeviceIdentityStore
import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import stubs.backend.BackendServer
import com.quatetec.common.utils.UserAgreement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first launch, in a process of its own: the SDKs start once per process. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestEnv.launch()
    }

    @Test
    fun theFirstLaunchAsksForConsentAndAgreeingStartsTheSdksUpdateCheckAndConfig() {
        // Reset so that the dialog shows.
        UserAgreement.instance.setAgreed(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestEnv.idleUntil { main.supportFragmentManager.findFragmentByTag("UserNoticeDialog")?.view != null }
        val dialog = main.supportFragmentManager.findFragmentByTag("UserNoticeDialog") as UserNoticeDialog
        val text = dialog.requireView().findViewById<TextView>(R.id.contentTextView).text as Spanned
        // The first clickable span in the notice text opens the agreement page.
        text.getSpans(0, text.length, ClickableSpan::class.java).first().onClick(dialog.requireView())
        val cta = shadowOf(main).nextStartedActivity
        assertEquals(CtaActivity::class.java.name, cta.component!!.className)
        assertEquals("https://app.example/agreement/account", cta.getStringExtra("url"))
        // A CtaActivity built from that intent has a bridge, so its page loads.
        assertNotNull(Robolectric.buildActivity(CtaActivity::class.java, cta).setup().get().bridge)
        // a link that does not come from the app is not opened: the screen closes
        assertTrue(Robolectric.buildActivity(CtaActivity::class.java, Intent(cta).putExtra("isFromApp", false)).setup().get().isFinishing)

        // The action button records consent; the config request and the device id follow it.
        dialog.requireView().findViewById<TextView>(R.id.actionButton).performClick()
        assertTrue(UserAgreement.instance.isAgreed())
        assertTrue(TestEnv.idleUntil { server.lastBody("/config/batch_query_config") != null })
        assertTrue(TestEnv.idleUntil { DeviceIdentityStore.getStdId().isNotEmpty() })
        assertTrue(TestEnv.call(main.bridge, "CapacitorUpdater", "notifyAppReady").getBoolean("success"))
        assertTrue(TestEnv.idleUntil { TestEnv.events("SplashCloseRequest").isNotEmpty() })
        // The close request says the agreement was shown on this launch.
        assertEquals(true, JSObject(TestEnv.events("SplashCloseRequest").last()).getBoolean("isShowUserAgreement"))
    }
}
