/*
 * Calls the AppGallery plugin through the bridge. The shadow content resolver captures the written
 * image bytes and the MediaStore insert and update. A shadowed WebView reports a 120 x 200
 * drawing, so bounds of a screen area can be checked.
 */
package com.capacitorjs.plugins.qpon

import android.graphics.Picture
import android.net.Uri
import android.provider.MediaStore.Images.Media
import android.util.Base64
import android.webkit.WebView
import com.getcapacitor.JSObject
import com.quatetec.PageShadowWebView
import com.quatetec.TestEnv
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppGalleryPluginTest.DrawnPage::class])
class AppGalleryPluginTest {
    /** A page that has drawn 120 x 200 (Robolectric's WebView draws nothing). */
    @Implements(WebView::class)
    class DrawnPage : PageShadowWebView() {
        @Implementation
        protected fun capturePicture(): Picture = Picture().apply { beginRecording(120, 200); endRecording() }
    }

    @Before
    fun sharedStorage() = ShadowEnvironment.setExternalStoragePublicDirectory(Files.createTempDirectory("storage"))

    /**
     * Returns the stream the image is written into and a reader for the inserted row, which is
     * called after the plugin has run. The reader's single calls fail unless exactly one insert
     * and one update happened, and IS_PENDING is read from the update.
     */
    private fun album(): Pair<ByteArrayOutputStream, () -> JSObject> {
        val resolver = shadowOf(TestEnv.app().contentResolver)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "1"), written) // the first row
        return written to {
            val values = resolver.insertStatements.single().contentValues
            JSObject().put("name", values.getAsString(Media.DISPLAY_NAME)).put("mime", values.getAsString(Media.MIME_TYPE))
                .put("dir", values.getAsString(Media.RELATIVE_PATH)).put("pending", resolver.updateStatements.single().contentValues.getAsInteger(Media.IS_PENDING))
        }
    }

    @Test
    fun aDataUrlImageIsSavedIntoThePicturesAlbum() {
        val bridge = TestEnv.mainActivity().bridge
        val (written, row) = album()
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        val data = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
        val answer = TestEnv.call(bridge, "AppGallery", "saveImage", JSObject().put("imageData", data))
        assertTrue(answer.getJSObject("data")!!.getBoolean("result"))
        assertArrayEquals(png, written.toByteArray())
        val saved = row()
        // The display name is all digits followed by .png.
        assertTrue(saved.getString("name")!!.matches(Regex("\\d+\\.png")))
        assertEquals("image/png", saved.getString("mime"))
        assertEquals("Pictures", saved.getString("dir"))
        // IS_PENDING of 0 in the update shows the row was released after writing.
        assertEquals(0, saved.getInt("pending"))
    }

    @Test
    fun aScreenAreaIsSavedAsJpeg() {
        val bridge = TestEnv.mainActivity().bridge
        val (written, row) = album()
        // The area fits inside the 120 x 200 page: 10 + 100 = 110 fits the width and 20 + 50 = 70
        // fits the height.
        val area = JSObject().put("x", 10).put("y", 20).put("width", 100).put("height", 50)
        assertTrue(TestEnv.call(bridge, "AppGallery", "captureScreenImageToAlbum", area).getJSObject("data")!!.getBoolean("result"))
        assertEquals("image/jpeg", row().getString("mime"))
        // Only the fact that bytes were written is checked, not the JPEG content.
        assertTrue(written.size() > 0)
    }

    @Test
    fun missingOrUnreadableImagesAreRejectedWithTheirCodes() {
        val bridge = TestEnv.mainActivity().bridge
        fun error(method: String, options: JSObject) =
            TestEnv.call(bridge, "AppGallery", method, options).getJSObject("error")!!.getString("message")
        // Missing imageData gives code 1, while both malformed data values below give code 3.
        assertEquals("1", error("saveImage", JSObject()))
        assertEquals("3", error("saveImage", JSObject().put("imageData", "iVBORw0KGgo="))) // no data-URL prefix
        assertEquals("3", error("saveImage", JSObject().put("imageData", "data:image/png;base64,A")))
        // An area without a height is rejected.
        assertEquals("params error", error("captureScreenImageToAlbum", JSObject().put("x", 0).put("y", 0).put("width", 10)))
        // the page drew 120 x 200: an area starting left of it or reaching past its right edge
        assertEquals("params error", error("captureScreenImageToAlbum", JSObject().put("x", -5).put("y", 0).put("width", 10).put("height", 10)))
        // 100 + 50 = 150 passes the page's 120 width.
        assertEquals("params error", error("captureScreenImageToAlbum", JSObject().put("x", 100).put("y", 0).put("width", 50).put("height", 10)))
        // No rejected call inserts a row.
        assertTrue(shadowOf(TestEnv.app().contentResolver).insertStatements.isEmpty())
    }
}
