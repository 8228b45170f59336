/*
 * Exercises the ScanCode plugin on MainActivity's Capacitor bridge, together with the scanner
 * screens it opens. The helpers keep the order the code needs: start sets the camera permission
 * and launches MainActivity, and send posts a call and waits for the plugin thread. openScanner
 * builds the MyScanActivity that was started, and backToPage hands that screen's result back so
 * the pending call can settle. A result reaches the page either as the call's answer or as an
 * onDataReceived event. Other tests drive the gallery decoder, the marks for several codes, the
 * mapping of a code's centre onto a turned picture, pinch zoom and repeated permission denials.
 */
package com.quatetec.plugins.scanner

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View
import android.view.ViewGroup
import com.alipay.android.phone.scancode.export.adapter.MPScanResult
import com.getcapacitor.JSObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quatetec.TestEnv
import com.quatetec.common.R
import com.quatetec.common.scanner.MyScanActivity
import com.quatetec.common.scanner.ScanExceptionActivity
import com.quatetec.common.scanner.widget.MyIconView
import com.quatetec.common.scanner.widget.MyScanView
import com.quatetec.common.scanner.widget.ScanView
import com.quatetec.platform.MainActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a picked picture is decoded from its real pixels
class ScanCodePluginTest {
    private lateinit var main: MainActivity
    /**
     * The intent openScanner saw started; backToPage needs it to route the scanner's result to the
     * right request.
     */
    private lateinit var started: Intent
    private lateinit var scanner: MyScanActivity

    private fun start(camera: Boolean) {
        // The permission is set before MainActivity exists, so the plugin sees it from the first
        // call.
        shadowOf(TestEnv.app()).apply { if (camera) grantPermissions(CAMERA) else denyPermissions(CAMERA) }
        main = TestEnv.mainActivity()
    }

    /** TestEnv.post, for a call that answers only after a screen or a permission request. */
    private fun send(method: String): String {
        val id = TestEnv.post(main.bridge, "ScanCode", method)
        val ran = CountDownLatch(1) // the plugin thread has run the method once it reaches this
        // execute queues this task behind the posted call on the plugin thread. Once it runs, the
        // call has reached its waiting point. The 10-second limit fails the test instead of
        // hanging it.
        main.bridge.execute { ran.countDown() }
        assertTrue(ran.await(10, TimeUnit.SECONDS))
        return id
    }

    /**
     * An answer carries its payload under data when present; otherwise the answer itself is the
     * payload.
     */
    private fun data(id: String) = TestEnv.answer(id).let { it.getJSObject("data") ?: it }

    /** openScan with the camera granted: the scanner screen it opens. */
    private fun openScanner(): String {
        val id = send("openScan")
        // openScan must have started MyScanActivity for a result. Building the scanner from that
        // same intent gives it the same extras.
        started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MyScanActivity::class.java.name, started.component!!.className)
        scanner = Robolectric.buildActivity(MyScanActivity::class.java, started).setup().get()
        return id
    }

    private fun backToPage() {
        // The scanner finishes itself once it has a result, and only then are its code and intent
        // delivered to MainActivity.
        assertTrue(TestEnv.idleUntil { scanner.isFinishing })
        shadowOf(main).receiveResult(started, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    private fun pageGot(url: String) {
        assertTrue(TestEnv.idleUntil { TestEnv.events("onDataReceived").isNotEmpty() })
        // The newest onDataReceived event must carry the URL.
        assertEquals(url, JSONObject(TestEnv.events("onDataReceived").last()).getString("url"))
    }

    /** Picks, in the scanner's gallery, a picture holding one QR code per text, side by side. */
    private fun pick(scanner: MyScanActivity, vararg texts: String) {
        val size = 240
        // Each code is drawn as a 240-pixel square at x offset i*240, so two texts make a 480x240
        // picture. Pixels are copied from the zxing BitMatrix: black where it is set, white
        // elsewhere.
        val image = Bitmap.createBitmap(size * texts.size, size, Bitmap.Config.ARGB_8888)
        texts.forEachIndexed { i, text ->
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            for (x in 0 until size) for (y in 0 until size) image.setPixel(i * size + x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        val file = File(TestEnv.app().cacheDir, "picked.png")
        // Written as a PNG in the cache directory, so the scanner decodes it from a file URI.
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Tapping the gallery icon must start ACTION_GET_CONTENT, and the file URI is returned as
        // the picked item.
        scanner.findViewById<View>(R.id.iv_gallery).performClick()
        val gallery = shadowOf(scanner).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        shadowOf(scanner).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The system's answer to the last permission request, delivered the way the system does. */
    private fun answerPermission(result: Int) {
        val request = shadowOf(main).lastRequestedPermission
        // Fills the two extras Activity reads for a permission answer, one result per requested
        // permission. It then calls the private dispatchActivityResult with the requestPermissions
        // prefix, so the permission callback runs as it does for a system answer.
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchActivityResult", String::class.java, Int::class.java, Int::class.java,
            Intent::class.java, String::class.java).apply { isAccessible = true }
            .invoke(main, "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data, "permission")
    }

    @Test
    fun scannedAllowedUrlReachesThePageAndTheCallResolves() {
        start(camera = true)
        val id = openScanner()
        // The scan result is fed in as the camera path would feed it. An allowed URL resolves the
        // call with an empty object and is sent to the page as an event.
        scanner.deliverScanResults(listOf(MPScanResult("https://app.example/item/1", null)))
        backToPage()
        assertEquals(JSObject().toString(), data(id).toString())
        pageGot("https://app.example/item/1")
    }

    @Test
    fun backOnTheScannerResolvesCancelled() {
        start(camera = true)
        val id = openScanner()
        scanner.findViewById<View>(R.id.iv_back).performClick()
        backToPage()
        // Back resolves the call as cancelled, with an empty text.
        assertTrue(data(id).getBoolean("cancelled"))
        assertEquals("", data(id).getString("text"))
    }

    @Test
    fun emptyOrDisallowedTextOpensTheExceptionScreenWhoseRetryGoesBack() {
        start(camera = true)
        // An empty text and a URL on a host outside the allowed ones take the same path: an empty
        // answer, ScanExceptionActivity, and no onDataReceived event.
        for (text in listOf("", "https://elsewhere.example/x")) {
            val id = openScanner()
            scanner.deliverScanResults(listOf(MPScanResult(text, null)))
            backToPage()
            assertEquals(JSObject().toString(), data(id).toString())
            val next = shadowOf(main).nextStartedActivity
            assertEquals(ScanExceptionActivity::class.java.name, next.component!!.className)
            val error = Robolectric.buildActivity(ScanExceptionActivity::class.java, next).setup().get()
            error.findViewById<View>(R.id.retry_button).performClick()
            assertTrue(error.isFinishing)
            // Clearing the started activities keeps the next loop pass from finding this one.
            shadowOf(main).clearNextStartedActivities()
        }
        assertTrue(TestEnv.events("onDataReceived").isEmpty())
    }

    @Test
    fun pickedPictureWithOneCodeIsDecodedAndReachesThePage() {
        start(camera = true)
        openScanner()
        pick(scanner, "https://app.example/from-picture")
        backToPage()
        pageGot("https://app.example/from-picture")
    }

    @Test
    fun pickedPictureWithSeveralCodesMarksEachAndReturnsTheTappedOne() {
        // Built without an intent, since only the screen's own behaviour is checked here.
        val scanner = Robolectric.buildActivity(MyScanActivity::class.java).setup().get()
        pick(scanner, "https://app.example/a", "https://app.example/b")
        val scanView = scanner.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The marks are the MyIconView children of the scan view. They are re-read on each use
        // because they are added asynchronously.
        val marks = { (0 until scanView.childCount).map { scanView.getChildAt(it) }.filterIsInstance<MyIconView>() }
        assertTrue(TestEnv.idleUntil { marks().size == 2 })
        assertEquals(setOf("https://app.example/a", "https://app.example/b"), marks().map { it.result.text }.toSet())
        // With more than one code, the scanner stays open and waits for a tap.
        assertFalse(scanner.isFinishing)
        val tapped = marks().first { it.result.text.endsWith("/b") }
        tapped.performClick()
        // Tapping a mark sets its text as the result and hides every other mark.
        assertEquals("https://app.example/b", shadowOf(scanner).resultIntent.getStringExtra("text"))
        assertTrue(marks().filter { it !== tapped }.all { it.visibility == View.GONE })
    }

    @Test
    fun markOfAPictureStoredTurnedSitsOnItsCodeAsShown() {
        // a code centred at (150, 50) of a 200x100 picture whose orientation turns it a quarter: shown 100x200, at (50, 150)
        val result = MPScanResult("https://app.example/a", Rect(140, 40, 160, 60))
        // mapCenterPoints sets centerPoint on the MPScanResult passed in, so the assertion reads
        // it from the same object.
        MyScanView(TestEnv.app()).mapCenterPoints(listOf(result), 100, 200, 90, 200, 100, Rect(0, 0, 100, 200))
        assertEquals(Point(50, 150), result.centerPoint)
    }

    @Test
    fun pinchZoomsOnceForEachStepOfItsSpread() {
        val zooms = mutableListOf<Int>()
        // The callback records each zoom value the view sends to the scan service.
        val view = ScanView(TestEnv.app()).apply { setMPaasScanService { zooms.add(it) } }
        // These are two-pointer move events. The first pointer stays at the origin, so px is the
        // spread between the pointers.
        fun spread(px: Float) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2,
            arrayOf(PointerProperties().apply { id = 0 }, PointerProperties().apply { id = 1 }),
            arrayOf(PointerCoords(), PointerCoords().apply { x = px }), 0, 0, 1f, 1f, 0, 0, 0, 0)
        for (px in listOf(100f, 200f, 210f, 300f)) view.dispatchTouchEvent(spread(px))
        // Spreads of 100, 200, 210 and 300 px give exactly two zoom calls, each of 3, so the 10 px
        // change to 210 is not enough for one.
        assertEquals(listOf(3, 3), zooms)
    }

    @Test
    fun permissionsAreCheckedAndRequestedAndRepeatedDenialsOfferTheSettings() {
        start(camera = false)
        // checkPermissions answers at once, so TestEnv.call is used and no screen is involved.
        assertFalse(TestEnv.call(main.bridge, "ScanCode", "checkPermissions").getJSObject("data")!!.getBoolean("granted"))
        fun request(result: Int): String {
            val id = send("requestPermissions")
            // Each request asks for CAMERA and nothing else.
            assertEquals(listOf(CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
            // For a grant, the permission is granted before the answer arrives, so a later check
            // agrees with it.
            if (result == PERMISSION_GRANTED) shadowOf(TestEnv.app()).grantPermissions(CAMERA)
            answerPermission(result)
            return id
        }
        val first = data(request(PERMISSION_DENIED))
        // A first denial resolves not granted, with no action and no dialog.
        assertFalse(first.getBoolean("granted") || first.has("action"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val second = request(PERMISSION_DENIED)
        // A second denial shows a dialog. Its positive button resolves the call with action
        // settings and opens the app details settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(data(second).getBoolean("granted"))
        assertEquals("settings", data(second).getString("action"))
        // The settings intent need not be the next one started, so the whole queue is scanned.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })

        // Once the permission is granted, both the request and a later check report granted.
        assertTrue(data(request(PERMISSION_GRANTED)).getBoolean("granted"))
        assertTrue(TestEnv.call(main.bridge, "ScanCode", "checkPermissions").getJSObject("data")!!.getBoolean("granted"))
    }
}
