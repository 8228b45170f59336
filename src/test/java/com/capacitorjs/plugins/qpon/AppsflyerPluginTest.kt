/*
 * Checks the Appsflyer plugin in its two states. With no dev key it reports disabled, accepts
 * logEvent without sending anything and returns an empty afId. With a key put into
 * AppsFlyerKeyProvider's cache, it checks required arguments and rejects with the SDK's own code.
 * The injected key is always removed afterwards.
 */
package com.capacitorjs.plugins.qpon

import app.appsflyer.AppsFlyerKeyProvider
import app.appsflyer.AppsFlyerManager
import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppsflyerPluginTest {

    @Test
    fun withoutADevKeyNothingIsSentAndWithOneTheEventIsChecked() {
        val bridge = TestEnv.mainActivity().bridge

        // The shipped capacitor.config.json has a blank appsFlyerDevKey.
        assertEquals(false, TestEnv.call(bridge, "Appsflyer", "isEnabled").getJSObject("data")?.getBool("enabled"))
        // With no key, logEvent succeeds even without an eventName, because argument checks only
        // start once a key is present.
        assertTrue(TestEnv.call(bridge, "Appsflyer", "logEvent").getBoolean("success"))
        assertEquals("", TestEnv.call(bridge, "Appsflyer", "getAppsFlyerUID").getJSObject("data")?.getString("afId"))

        // Writes the provider's private cache by reflection, so the plugin sees a key without any
        // change to the config.
        ReflectionHelpers.setField(AppsFlyerKeyProvider, "cachedDevKey", "dev-key")
        try {
            AppsFlyerManager.initialize(TestEnv.app()) // as QponApplication does with a key: the SDK loads the referrer libraries
            // Called without options, so each method's required field is missing.
            assertEquals("eventName is required", TestEnv.call(bridge, "Appsflyer", "logEvent").getJSObject("error")?.getString("message"))
            assertEquals("userId is required", TestEnv.call(bridge, "Appsflyer", "setCustomerUserId").getJSObject("error")?.getString("message"))
            val sent = TestEnv.call(bridge, "Appsflyer", "logEvent", JSObject().put("eventName", "af_search").put("jsonParams", "{\"q\":1}"))
            // The SDK's own answer (it was never started with the key) becomes the reject code.
            assertEquals("41", sent.getJSObject("error")?.getString("code"))
        } finally {
            // Clears the cache in finally, even when an assertion fails, so later tests in the
            // same JVM see no key again.
            ReflectionHelpers.setField(AppsFlyerKeyProvider, "cachedDevKey", null)
        }
    }
}
