/*
 * Walks a splash ad through its whole course. Its metadata is fetched from the backend stub and
 * cached, and its image is cached off the main thread. On the next fetch it is restored and
 * preloaded, then shown as an overlay with a countdown, its exposure is reported, and a click
 * passes its link on. Each step uses what the one before left in SplashAdCache, so the calls run
 * in this order. Without consent showAd shows nothing and calls the skip callback.
 */
package com.quatetec.platform.ad

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quatetec.TestEnv
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.utils.UserAgreement
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashAdManagerTest {

    @Test
    fun theAdIsFetchedCachedShownWithItsCountdownAndAClickHandsItsLinkOn() {
        val server = TestEnv.backend()
        MmkvManager.init(TestEnv.app())
        UserAgreement.instance.setAgreed(true)
        // Countdown length for the overlay; the skip label then reads "Skip 5".
        MmkvManager.putString("open_screen_countdown", "5")
        // A real 8x8 PNG is used as the ad image, served by the stub at the material path.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val material = server.putFile("ads/spring.png", png.toByteArray())
        val now = System.currentTimeMillis()
        // The plan runs from an hour ago to an hour ahead, so it is current now.
        server.setSplashAd(mapOf("material" to material, "jumpType" to "h5", "jumpLink" to "https://app.example/promo",
            "isAdvertise" to 1, "merchantId" to "m1", "channelId" to "c1", "planId" to "p1",
            "planStartTime" to now - 3_600_000, "planEndTime" to now + 3_600_000))

        SplashAdManager.startMetadataFetch() // first launch: the ad's data is fetched and kept
        assertTrue(TestEnv.idleUntil { SplashAdCache.loadCachedMetadata()?.planId == "p1" })
        var cached = false // what the delayed preload does, off the main thread
        // join() waits for the thread, so cached holds its result before the assert.
        Thread { cached = SplashAdCache.cacheImage(material) }.apply { start() }.join()
        assertTrue(cached)
        SplashAdManager.startMetadataFetch() // next launch: restored and its image preloaded
        assertTrue(TestEnv.idleUntil { SplashAdCache.getPreloadDone(material) })

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var jumpedTo: String? = null
        var skipped = false
        SplashAdManager.setSupportAd(true)
        SplashAdManager.showAd(activity, { jumpedTo = it }, { skipped = true })
        // The overlay is the only SplashAdOverlayView among the decor view's children. Child 1 is
        // clicked as the ad, and child 2 is read as the skip label.
        val overlay = (activity.window.decorView as ViewGroup).let { d ->
            (0 until d.childCount).map { d.getChildAt(it) }.filterIsInstance<SplashAdOverlayView>().single()
        }
        val skip = overlay.getChildAt(2) as TextView
        assertTrue(TestEnv.idleUntil { skip.text.toString() == "Skip 5" })
        assertTrue("exposure reported", TestEnv.idleUntil { server.adReports().any { it["planId"] == "p1" } })

        overlay.getChildAt(1).performClick()
        assertTrue(TestEnv.idleUntil { jumpedTo != null })
        assertEquals("https://app.example/promo", jumpedTo)
        // A click removes the overlay and calls the jump callback, not the skip one.
        assertEquals(null, overlay.parent)
        assertTrue(!skipped)

        // without consent no ad is shown, and the splash is told to go on
        UserAgreement.instance.setAgreed(false)
        SplashAdManager.showAd(activity, { jumpedTo = it }, { skipped = true })
        assertTrue(skipped)
    }
}
