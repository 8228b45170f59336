/*
 * Checks that CapacitorUpdater's notifyAppReady and requestCheckUpdate succeed from the page, and
 * that setCustomId stores its id. A setCustomId with no customId is rejected and leaves the stored
 * id as it was.
 */
package com.capacitorjs.plugins.qpon.capacitor_updater

import android.content.Context
import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CapacitorUpdaterPluginTest {

    @Test
    fun readyCheckAndCustomIdAnswerAsThePageExpects() {
        val bridge = TestEnv.mainActivity().bridge
        val app = TestEnv.app()

        assertTrue(TestEnv.call(bridge, "CapacitorUpdater", "notifyAppReady").getBoolean("success"))
        assertTrue(TestEnv.call(bridge, "CapacitorUpdater", "requestCheckUpdate").getBoolean("success"))
        assertTrue(TestEnv.call(bridge, "CapacitorUpdater", "setCustomId", JSObject().put("customId", "u-42")).getBoolean("success"))
        val missing = TestEnv.call(bridge, "CapacitorUpdater", "setCustomId")
        assertEquals("setCustomId called without customId", missing.getJSObject("error")?.getString("message"))
        // Reads the CapWebViewSettings preferences after the rejected call, so finding "u-42"
        // shows the earlier value survived.
        val prefs = app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        assertEquals("a rejected call keeps the stored id", "u-42", prefs.getString("customId", null))
    }
}
