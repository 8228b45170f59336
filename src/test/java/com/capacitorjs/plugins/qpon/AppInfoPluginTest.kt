/*
 * Exercises the AppInfo plugin through the bridge. It covers app facts and agreement, sharing a
 * base64 picture through a chooser answered by its activity result, and starting a named screen
 * and switching language. It also covers the error messages for bad arguments and the back button
 * with a backButton listener, on the main screen and on a multi web view screen.
 */
package com.capacitorjs.plugins.qpon

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import com.quatetec.platform.MultiWebViewActivity
import java.io.File
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInfoPluginTest {

    @Test
    fun appInfoAndAgreementAsThePageReadsThem() {
        val bridge = TestEnv.mainActivity().bridge
        val info = TestEnv.call(bridge, "AppInfo", "getAppInfo").getJSObject("data")!!
        assertEquals("com.quatetec.platform", info.getString("id"))
        assertEquals(1, info.getInt("versionCode"))
        assertEquals("1.0.0_local_20261215", info.getString("realVersionName")) // meta-data versionCommit, versionDate
        assertTrue(TestEnv.call(bridge, "AppInfo", "getUserAgreement").getJSObject("data")!!.getBoolean("isAgree"))
    }

    @Test
    fun aBase64PictureIsSharedThroughTheFileProviderAndTheShareResultAnswers() {
        val activity = TestEnv.mainActivity()
        val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        // post returns the call id without waiting, since this call answers only once the share
        // result arrives.
        val id = TestEnv.post(activity.bridge, "AppInfo", "shareToApp", JSObject().put("share_type", "share_more")
            .put("text", "50% off").put("base64_str", Base64.encodeToString(png, Base64.NO_WRAP)).put("photo_format", "png"))
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The chooser is started asynchronously, and the loop captures it into started.
        TestEnv.idleUntil { started = shadowOf(activity).nextStartedActivityForResult; started != null }

        assertEquals(Intent.ACTION_CHOOSER, started!!.intent.action)
        // The share is started for result with request code 100, which receiveResult below
        // answers.
        assertEquals(100, started!!.requestCode)
        @Suppress("DEPRECATION") val send = started!!.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("50% off", send.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The picture is written to share/temp.png under filesDir, with its extension taken from
        // photo_format. It is handed over as a FileProvider content URI.
        assertEquals(Uri.parse("content://com.quatetec.platform.fileprovider/share/temp.png"), stream)
        assertArrayEquals(png, File(activity.filesDir, "share/temp.png").readBytes())

        // No answer exists before the result, so the call stays open while the chooser is shown.
        assertTrue(TestEnv.answers(id).isEmpty())
        // A cancelled chooser rejects the call with share_cancel.
        shadowOf(activity).receiveResult(started!!.intent, Activity.RESULT_CANCELED, null)
        assertEquals("share_cancel", TestEnv.answer(id).getJSObject("error")!!.getString("message"))
    }

    @Test
    fun navigationStartsTheNamedScreenWithTheCallsValuesAndLanguageChanges() {
        val activity = TestEnv.mainActivity()
        val options = JSObject().put("className", "com.quatetec.platform.CtaActivity").put("url", "https://app.example/a").put("isFinish", true)
        assertTrue(TestEnv.call(activity.bridge, "AppInfo", "navigationToActivity", options).getBoolean("success"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("com.quatetec.platform.CtaActivity", next.component!!.className)
        assertEquals("https://app.example/a", next.getStringExtra("url"))
        // isFinish true closes the calling screen after the new one starts.
        assertTrue(activity.isFinishing)

        assertTrue(TestEnv.call(activity.bridge, "AppInfo", "setAppLanguage", JSObject().put("language", "in-ID")).getBoolean("success"))
        // A language-region tag sets the activity's first locale.
        assertEquals(Locale("in", "ID"), activity.resources.configuration.locales[0])
    }

    @Test
    fun wrongArgumentsAreRejectedWithTheCodesMessage() {
        val bridge = TestEnv.mainActivity().bridge
        fun error(method: String, options: JSObject) =
            TestEnv.call(bridge, "AppInfo", method, options).getJSObject("error")!!.getString("message")
        assertEquals("className is null", error("navigationToActivity", JSObject()))
        // A language given without a region is refused.
        assertEquals("language is error", error("setAppLanguage", JSObject().put("language", "in")))
        // The target package is not installed in the test, so the share is refused.
        assertEquals("share_app_no_exist", error("shareToApp", JSObject().put("share_type", "whatsapp").put("target_package", "com.whatsapp")))
        // share_more with neither text nor a picture is refused.
        assertEquals("uri and text is null", error("shareToApp", JSObject().put("share_type", "share_more")))
        assertEquals("Back stack is empty, cannot pop.", error("exitFragment", JSObject()))
    }

    @Test
    fun backWithAListenerTellsThePageInsteadOfLeaving() {
        val activity = TestEnv.mainActivity()
        // The listener call stays open, and the back press answers it with canGoBack.
        val listener = TestEnv.post(activity.bridge, "AppInfo", "addListener", JSObject().put("eventName", "backButton"))
        TestEnv.call(activity.bridge, "AppInfo", "getAppInfo") // the plugin thread has taken the listener
        activity.onBackPressedDispatcher.onBackPressed()
        val answer = TestEnv.answer(listener)
        // The main screen has no page history here, so it answers false and still does not finish.
        assertFalse(answer.getJSObject("data")!!.getBoolean("canGoBack"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithAListenerLeavesTheHistoryToThePageAndWithoutHistoryLeaves() {
        // This is called before the screen is built.
        TestEnv.webViewPackage()
        val page = Robolectric.buildActivity(MultiWebViewActivity::class.java,
            Intent().putExtra("isFromApp", true).putExtra("url", "https://qponx.com/")).setup().get()
        val webView = shadowOf(page.bridge.webView)
        val listener = TestEnv.post(page.bridge, "AppInfo", "addListener", JSObject().put("eventName", "backButton"))
        TestEnv.call(page.bridge, "AppInfo", "getAppInfo") // the plugin thread has taken the listener
        // Two history entries let the web view go back, so the listener gets canGoBack true.
        webView.pushEntryToHistory("https://qponx.com/")
        webView.pushEntryToHistory("https://qponx.com/next")
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue(TestEnv.answer(listener).getJSObject("data")!!.getBoolean("canGoBack"))
        assertEquals("the page goes back itself", 0, webView.goBackInvocations)
        assertFalse(page.isFinishing)

        // After going back there is no earlier entry, so the next back press finishes the screen
        // despite the listener.
        page.bridge.webView.goBack()
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue(page.isFinishing)
    }
}
