/*
 * Launches the app the way Android would, and narrates it. The intent is built from the options
 * and resolved through the manifest. Each activity the last one starts is built in turn. The test
 * then finds the last BridgeActivity, can tap Agree on the consent dialog, reports the page ready,
 * and waits for a splash-close event. Finally it prints the events the page received and which
 * activities finished.
 */
package com.quatetec

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.BridgeActivity
import com.quatetec.common.utils.UserAgreement
import com.quatetec.platform.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start command (README): starts the launcher activity in Robolectric, with
 * QponApplication and the backend stand-in, and prints what the app did. Not part of the test
 * suite; run with -Dtest=StartApp and the options:
 *   -Dlink=<url>         open a deep link (ACTION_VIEW) instead of the launcher
 *   -Dpush=k=v,k=v       launch from a push with these extras (google.message_id is added)
 *   -Dagree=true         tap Agree in the consent dialog on a first launch
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun say(what: String) = println("app> $what")

    @Test
    fun start() {
        val server = TestEnv.launch(8089) // the manifest's apiHost port: the log sink took its URL at app start
        say("backend stand-in at ${server.baseUrl()}; user has agreed: ${UserAgreement.instance.isAgreed()}")
        var intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A link replaces the launcher intent completely.
        System.getProperty("link")?.let { intent = Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        System.getProperty("push")?.let { extras ->
            intent = Intent().putExtra("google.message_id", "run-${System.currentTimeMillis()}")
            // limit = 2 keeps any further '=' in the value, so "a=b=c" gives key a the value
            // "b=c". Each entry needs one '=' for the destructuring to find a value.
            extras.split(',').map { it.split('=', limit = 2) }.forEach { (k, v) -> intent.putExtra(k, v) }
        }
        // as Android does: the manifest's filters pick the activity (RouteActivity for links)
        intent.setPackage(TestEnv.app().packageName)
        // Resolution has to find an activity, or the !! throws. The chosen class name then drives
        // the loop below.
        intent.component = TestEnv.app().packageManager.resolveActivity(intent, 0)!!.activityInfo.let {
            android.content.ComponentName(it.packageName, it.name)
        }
        var next: Intent? = intent
        val started = mutableListOf<Activity>()
        // Follows each activity that starts another one. The cap of five ends the chain even if
        // activities keep starting each other.
        while (next != null && started.size < 5) {
            val activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            say("started ${activity.javaClass.simpleName} ${next.data ?: ""}")
            started += activity
            // nextStartedActivity consumes the intent it returns, so each started intent is built
            // only once.
            next = shadowOf(activity).nextStartedActivity
        }
        // The last bridge activity in the chain is the one that hosts the page. With none, the
        // test prints and returns.
        val main = started.filterIsInstance<BridgeActivity>().lastOrNull() ?: return say("no page container started")
        say("bridge loaded ${main.bridge.webView.url} from ${main.bridge.serverBasePath}")
        (main as FragmentActivity).supportFragmentManager.fragments.forEach { say("dialog shown: ${it.javaClass.simpleName}") }
        if (System.getProperty("agree") == "true") {
            main.supportFragmentManager.findFragmentByTag("UserNoticeDialog")?.view?.findViewById<android.view.View>(R.id.actionButton)?.let {
                it.performClick()
                say("tapped Agree")
            }
        }
        say("the page reports it is ready: CapacitorUpdater.notifyAppReady -> ${TestEnv.call(main.bridge, "CapacitorUpdater", "notifyAppReady")}")
        // The condition sleeps 200 ms before checking, so the looper is idled slowly. It stops at
        // the first SplashCloseRequest event or after 10 s.
        TestEnv.idleUntil { false.also { Thread.sleep(200) } || TestEnv.events("SplashCloseRequest").isNotEmpty() }
        Thread.sleep(1000)
        // A condition that is already true makes idleUntil idle the looper exactly once. This runs
        // whatever was posted during the one-second sleep.
        TestEnv.idleUntil { true }
        PageShadowWebView.scripts.filter { it.startsWith("window.Capacitor.triggerEvent(") }.forEach { say("event to the page: ${it.take(300)}") }
        started.forEach { if (it.isFinishing) say("${it.javaClass.simpleName} finished") }
    }
}
