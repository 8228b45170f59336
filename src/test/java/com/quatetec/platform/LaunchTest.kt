package com.quatetec.platform

import com.quatetec.TestEnv
import com.quatetec.common.utils.UserAgreement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun harness() {
        TestEnv.webViewPackage()
        TestEnv.app()
        UserAgreement.instance.setAgreed(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answer = TestEnv.call(activity.bridge, "Qpon", "rendered")
        println("ANSWER $answer")
        assertTrue(answer.getBoolean("success"))
        TestEnv.idleUntil { TestEnv.events("SplashCloseRequest").isNotEmpty() }
        println("EVENTS " + TestEnv.events("SplashCloseRequest"))
    }
}
