/*
 * Checks that AppSplash's closePage, called from the page with no options, answers the page with
 * success.
 */
package com.capacitorjs.plugins.qpon

import com.quatetec.TestEnv
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSplashPluginTest {

    @Test
    fun closePageAnswers() {
        val bridge = TestEnv.mainActivity().bridge
        assertTrue(TestEnv.call(bridge, "AppSplash", "closePage").getBoolean("success"))
    }
}
