/*
 * Walks the AppWebView plugin through one MainActivity in a fixed order, where each step depends
 * on the one before. The key's page data is first absent, then cleared to an empty string, and
 * then gone after a full clear. After that the test checks the back-stack query and that
 * exitWebView finishes the activity.
 */
package com.capacitorjs.plugins.qpon

import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppWebViewPluginTest {

    @Test
    fun pageDataIsReadClearedAndTheBackStackReported() {
        val activity = TestEnv.mainActivity()
        val bridge = activity.bridge
        val key = JSObject().put("pageData", "coupon")

        assertEquals("key is not exit", TestEnv.call(bridge, "AppWebView", "getPageData", key).getJSObject("error")?.getString("message"))
        assertEquals("key is null", TestEnv.call(bridge, "AppWebView", "getPageData").getJSObject("error")?.getString("message"))
        // Clearing a key that was never stored still succeeds, and afterwards the key reads as an
        // empty string instead of "key is not exit".
        assertTrue(TestEnv.call(bridge, "AppWebView", "clearPageDataByKey", key).getBoolean("success"))
        assertEquals("", TestEnv.call(bridge, "AppWebView", "getPageData", key).getJSObject("data")?.getString("coupon"))
        assertTrue(TestEnv.call(bridge, "AppWebView", "clearPageData").getBoolean("success"))
        // After clearPageData the same key fails again, so the full clear removes entries rather
        // than blanking them.
        assertFalse(TestEnv.call(bridge, "AppWebView", "getPageData", key).getBoolean("success"))

        assertEquals(false, TestEnv.call(bridge, "AppWebView", "canGoBack").getJSObject("data")?.getBool("canGoBack"))
        assertTrue(TestEnv.call(bridge, "AppWebView", "exitWebView").getBoolean("success"))
        assertTrue(activity.isFinishing)
    }
}
