/*
 * Calls, through RnScreen, the plugins that act on the window or open other screens. Each check
 * covers both the answer and the side effect Robolectric's shadows record: started intents,
 * content inserts, dialogs, window insets and the soft keyboard. The screen is built on first use,
 * and close destroys it after each test.
 */
package com.quatetec.platform.rn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import app.geolocation.HmsAvailability
import com.quatetec.TestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Plugin ids that act on the screen or open another one, called as JS calls them on the RN screen. */
@RunWith(RobolectricTestRunner::class)
class RnScreenPluginsTest {
    private val screen by lazy { RnScreen() }

    @After
    fun close() = screen.close()

    @Test
    fun appLauncher() {
        // openUrl resolves with completed and starts an ACTION_VIEW intent for the same URL.
        assertEquals(true, screen.call("AppLauncher", "openUrl", "url" to "https://shop.example/deal").value!!["completed"])
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://shop.example/deal"), opened.action to opened.data)
    }

    @Test
    fun appGallery() {
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        // A valid image data URL is saved through exactly one insert into the content resolver.
        // Text that is not an image rejects with the code checked below.
        assertEquals(true, screen.call("AppGallery", "saveImage", "imageData" to png).value!!["result"])
        assertEquals(1, shadowOf(TestEnv.app().contentResolver).insertStatements.size)
        assertEquals("PLUGIN_ERROR: 3", screen.call("AppGallery", "saveImage", "imageData" to "not an image").error)
    }

    @Test
    fun geolocation() {
        assertEquals("denied", screen.call("Geolocation", "checkPermissions").value!!["location"])
        // Without location permission, getCurrentPosition rejects before any location provider is
        // tried.
        assertEquals("PLUGIN_ERROR: Location permission was denied", screen.call("Geolocation", "getCurrentPosition").error)
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("granted", screen.call("Geolocation", "checkPermissions").value!!["location"])
        // GMS finds its version meta-data (merged from play-services-basement) and reports no Play services here
        assertEquals("PLUGIN_ERROR: Google Play Services not available", screen.call("Geolocation", "getCurrentPosition").error)
        // with HMS Core installed (another device: HmsAvailability keeps its answer for the process), the position comes through the HMS client
        HmsAvailability::class.java.getDeclaredField("cachedResult").apply { isAccessible = true }.set(null, null)
        // Installing this package makes HMS Core appear present to the availability check.
        shadowOf(TestEnv.app().packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })
        // The latitude 1.5, seeded as the last known GPS location, is what the HMS path must
        // return in coords.
        shadowOf(TestEnv.app().getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.5 })
        assertEquals(1.5, (screen.call("Geolocation", "getCurrentPosition").value!!["coords"] as Map<*, *>)["latitude"])
    }

    @Test
    fun navigationBar() {
        val decor = screen.activity.window.decorView
        screen.call("NavigationBar", "hide")
        // hide and show are checked through the insets of the decor view.
        assertFalse(decor.rootWindowInsets.isVisible(WindowInsets.Type.navigationBars()))
        screen.call("NavigationBar", "show")
        assertTrue(decor.rootWindowInsets.isVisible(WindowInsets.Type.navigationBars()))
    }

    @Test
    fun inAppBrowser() {
        assertEquals(emptyMap<String, Any?>(), screen.call("InAppBrowser", "openInWebView", "url" to "https://shop.example/help").value)
        // openInWebView shows a dialog and resolves empty, and close dismisses that same dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        screen.call("InAppBrowser", "close")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun keyboardAnswersOnTheSyncPath() {
        // callPluginSync returns its answer directly. The absence of a code key means the call did
        // not fail.
        val answer = screen.module.callPluginSync("Keyboard", "show", screen.map())
        assertFalse(answer.toHashMap().containsKey("code"))
        val imm = screen.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun sysSetting() {
        // openApplicationSettings resolves only after the settings screen returns. It reports
        // result true even when that screen answers RESULT_CANCELED.
        val answer = screen.start("SysSetting", "openApplicationSettings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.answerStarted(Activity.RESULT_CANCELED).action)
        TestEnv.idleUntil { answer.done }
        assertEquals(true, answer.value!!["result"])
    }

    @Test
    fun scanCode() {
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.CAMERA)
        val answer = screen.start("ScanCode", "openScan")
        // With the camera granted, openScan starts the scanner for a result. The text extra of the
        // scanner's RESULT_OK answer becomes the resolved text.
        val scanner = screen.answerStarted(Activity.RESULT_OK, Intent().putExtra("text", "https://app.go.example/t/1"))
        assertEquals("com.quatetec.common.scanner.MyScanActivity", scanner.component!!.className)
        TestEnv.idleUntil { answer.done }
        assertEquals("https://app.go.example/t/1", answer.value!!["text"])
    }
}
