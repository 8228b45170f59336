/*
 * Calls AppBadge.updateBadge with a count of 3 through the bridge while the device maker is
 * swapped, then checks the badge broadcast that results.
 */
package com.capacitorjs.plugins.qpon

import android.os.Build
import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppBadgePluginTest {

    /** updateBadge(3) on a device of this maker; true when the page's call succeeded. */
    private fun updateBadgeOn(maker: String): Boolean {
        val bridge = TestEnv.mainActivity().bridge
        val manufacturer = Build.MANUFACTURER
        // Build.MANUFACTURER is a static field, so it is set by reflection and restored in
        // finally. Later tests then see the original value even if the call throws.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
        try {
            return TestEnv.call(bridge, "AppBadge", "updateBadge", JSObject().put("number", 3)).getBoolean("success")
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
        }
    }

    @Test
    fun theDeviceMakersLauncherGetsTheCount() {
        assertTrue(updateBadgeOn("samsung"))
        val app = TestEnv.app()
        // single fails unless exactly one broadcast has this action, so a missing or repeated
        // badge update also fails.
        val sent = shadowOf(app).broadcastIntents.single { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(3, sent.getIntExtra("badge_count", -1))
        assertEquals(app.packageName, sent.getStringExtra("badge_count_package_name"))
    }

    @Test
    fun aDeviceWithoutAVendorBadgeIsAnsweredToo() {
        // Only success is checked here; no broadcast is asserted for a maker without a vendor
        // badge.
        assertTrue(updateBadgeOn("Google"))
    }
}
