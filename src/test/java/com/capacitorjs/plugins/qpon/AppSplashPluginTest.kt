package com.capacitorjs.plugins.qpon

import com.quatetec.TestEnv
import com.quatetec.common.utils.UserAgreement
import com.quatetec.platform.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSplashPluginTest {

    @Test
    fun closePageAnswers() {
        TestEnv.webViewPackage()
        TestEnv.app()
        UserAgreement.instance.setAgreed(true)
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge
        assertTrue(TestEnv.call(bridge, "AppSplash", "closePage").getBoolean("success"))
    }
}
