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

    @Test
    fun theDeviceMakersLauncherGetsTheCount() {
        val bridge = TestEnv.mainActivity().bridge
        val app = TestEnv.app()
        val manufacturer = Build.MANUFACTURER
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "samsung")
        try {
            assertTrue(TestEnv.call(bridge, "AppBadge", "updateBadge", JSObject().put("number", 3)).getBoolean("success"))
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
        }
        val sent = shadowOf(app).broadcastIntents.single { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(3, sent.getIntExtra("badge_count", -1))
        assertEquals(app.packageName, sent.getStringExtra("badge_count_package_name"))
    }

    @Test
    fun aDeviceWithoutAVendorBadgeIsAnsweredToo() {
        val bridge = TestEnv.mainActivity().bridge
        val manufacturer = Build.MANUFACTURER
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Google")
        try {
            assertTrue(TestEnv.call(bridge, "AppBadge", "updateBadge", JSObject().put("number", 3)).getBoolean("success"))
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
        }
    }
}
