/*
 * Tests MultiWebViewActivity, the secondary web container that AppWebView.openWebView starts. The
 * tests cover how it loads its URL and applies toolbar and status bar options, which links it
 * keeps or sends out, which hosts may serve the reserved Capacitor routes, and how it drops a
 * crashed renderer. start() calls TestEnv.webViewPackage() before building the activity. Tests
 * then call the WebViewClient callbacks by hand through Robolectric's shadow.
 */
package com.quatetec.platform

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiWebViewActivityTest {

    /**
     * Only getUrl varies; the other answers describe a top-level navigation tapped by the user.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** What AppWebView.openWebView asks the system to start, from the main page. */
    private fun openWebView(options: JSObject): Intent {
        val main = TestEnv.mainActivity()
        // The plugin call must return success, and the intent it starts is read from the main
        // activity's shadow.
        assertTrue(TestEnv.call(main.bridge, "AppWebView", "openWebView", options).getBoolean("success"))
        return shadowOf(main).nextStartedActivity
    }

    private fun start(intent: Intent): MultiWebViewActivity {
        TestEnv.webViewPackage()
        return Robolectric.buildActivity(MultiWebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun openWebViewShowsTheUrlWithItsToolbarAndStatusBarStyle() {
        val url = "https://qponx.com/event?id=7"
        val intent = openWebView(JSObject().put("url", url)
            .put("toolbarParam", JSObject().put("displayToolbar", true))
            .put("statusBarParam", JSObject().put("immersive", false).put("backgroundColor", "#112233")))
        assertEquals(MultiWebViewActivity::class.java.name, intent.component?.className)

        val page = start(intent)
        val webView = page.bridge.webView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(true, page.getToolbarParams()?.displayToolbar)
        // Styles are applied on page finish, so this call comes before the action bar and status
        // bar checks.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals("the toolbar option shows the action bar", true, page.supportActionBar?.isShowing)
        // Not immersive: the light status bar in the page's colour, no longer drawn under.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, page.window.decorView.systemUiVisibility)
        assertEquals(Color.parseColor("#112233"), page.window.statusBarColor)
    }

    @Test
    fun appHostLinksStayInTheContainerAndOtherHostsLeaveTheApp() {
        val page = start(Intent().putExtra("isFromApp", true).putExtra("url", "https://qponx.com/"))
        val webView = page.bridge.webView
        // The container adds extra web origins to those the bridge allows for JSB calls.
        assertTrue("JSB origins joined", page.bridge.allowedOriginRules.containsAll(setOf("https://app.example", "https://web.example")))
        val client = shadowOf(webView).webViewClient
        // Starts a page before any link is tested, as a real load would.
        client.onPageStarted(webView, "https://qponx.com/", null)

        // A link on a host the app serves is rewritten onto the local origin with
        // fromPage=thirdParty added, and loads in this WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://shop.example/goods/9?a=1")))
        assertEquals("https://localhost/goods/9?a=1&fromPage=thirdParty", shadowOf(webView).lastLoadedUrl)

        // A host it does not serve is opened outside the app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/x")))
        val left = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, left.action)
        assertEquals("https://elsewhere.example/x", left.dataString)
    }

    @Test
    fun onlyALoopbackHostServesTheReservedCapacitorRoutes() {
        // A localhost URL on the reserved _capacitor_file_ route ends the activity, but a host
        // that merely starts with 127 does not.
        assertTrue(start(Intent().putExtra("isFromApp", true).putExtra("url", "https://localhost/_capacitor_file_/a.png")).isFinishing)
        assertFalse(start(Intent().putExtra("isFromApp", true).putExtra("url", "https://127.media.example/_capacitor_file_/a.png")).isFinishing)
    }

    @Test
    fun aStatusBarColourThePlatformCannotReadKeepsTheDefault() {
        // Color.parseColor does not accept the rgb() notation, so the status bar keeps its default
        // white.
        val page = start(Intent().putExtra("isFromApp", true).putExtra("url", "https://qponx.com/")
            .putExtra("statusBarParam", """{"immersive":false,"backgroundColor":"rgb(17, 34, 51)"}"""))
        shadowOf(page.bridge.webView).webViewClient.onPageFinished(page.bridge.webView, "https://qponx.com/")
        assertEquals(Color.WHITE, page.window.statusBarColor)
    }

    @Test
    fun aWebViewWhoseRendererIsGoneIsTakenOffTheScreenAndDestroyed() {
        val webView = start(Intent().putExtra("isFromApp", true).putExtra("url", "https://qponx.com/")).bridge.webView
        // Returning true tells WebView that the crash was handled. The view is then detached and
        // destroyed.
        assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, null))
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
