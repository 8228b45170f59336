/*
 * Calls the Device plugin through the bridge and checks the device facts it returns. The four ids
 * and related fields must stay empty until the user agrees, and afterwards getStdID, getCacheStdID
 * and getDeviceInfo must agree on them. A failed NTESCS token call must be rejected and reported
 * as a technical event.
 */
package com.capacitorjs.plugins.qpon

import app.device.DeviceIdentityStore
import com.quatetec.TestEnv
import com.quatetec.common.utils.UserAgreement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDevicePluginTest {
    /**
     * These are the four keys each id answer carries, and the checks compare them in this order.
     */
    private val idKeys = listOf("guid", "ouid", "apid", "duid")

    @Test
    fun deviceFactsAnswerThePage() {
        val bridge = TestEnv.mainActivity().bridge
        val info = TestEnv.call(bridge, "Device", "getDeviceInfo").getJSObject("data")!!
        assertEquals(35, info.getInt("androidVersionCode"))
        assertEquals("robolectric", info.getString("brand"))
        assertEquals("mobile", info.getString("hardwareType"))
        assertEquals("US", info.getString("country")) // no ROM region property: the locale's country
        // The answers are compared as strings, so the async answer must match the sync one down to
        // key order.
        assertEquals(info.toString(), TestEnv.call(bridge, "Device", "getDeviceInfoAsync").getJSObject("data")!!.toString())
        assertFalse(TestEnv.call(bridge, "Device", "isHarmonyOs").getJSObject("data")!!.getBoolean("isHarmonyOs"))
        val safeArea = TestEnv.call(bridge, "Device", "getSafeArea").getJSObject("data")!!
        // Key order is part of the check, because the keys are read into a list.
        assertEquals(listOf("top", "bottom", "left", "right"), safeArea.keys().asSequence().toList())
        assertTrue(TestEnv.call(bridge, "Device", "getStatusBarHeight").getJSObject("data")!!.has("statusBarHeight"))
        assertTrue(TestEnv.call(bridge, "Device", "interceptBackKey").getBoolean("success"))
    }

    @Test
    fun identifiersStayEmptyUntilTheUserAgrees() {
        val bridge = TestEnv.mainActivity(agreed = false).bridge
        val info = TestEnv.call(bridge, "Device", "getDeviceInfo").getJSObject("data")!!
        // The key is passed as the assertion message, so a failure names the field.
        for (key in idKeys + listOf("deviceId", "adId", "dfp")) assertEquals(key, "", info.getString(key))
        for (method in listOf("getStdID", "getCacheStdID")) {
            val ids = TestEnv.call(bridge, "Device", method).getJSObject("data")!!
            // Both methods must give four empty strings, one per id key.
            assertEquals(method, idKeys.map { "" }, idKeys.map { ids.getString(it) })
        }
        assertEquals("", TestEnv.call(bridge, "Device", "getNTESCSToken").getJSObject("data")!!.getString("dfp"))

        UserAgreement.instance.setAgreed(true)
        DeviceIdentityStore.refreshIds() // what the SDK start does once the user has agreed
        // The ids are filled asynchronously, so the test waits for the store before asking the
        // plugin.
        TestEnv.idleUntil { DeviceIdentityStore.getStdId().isNotEmpty() }
        val fresh = TestEnv.call(bridge, "Device", "getStdID").getJSObject("data")!!
        assertTrue(idKeys.all { !fresh.getString(it).isNullOrEmpty() })
        val cached = TestEnv.call(bridge, "Device", "getCacheStdID").getJSObject("data")!!
        // Once the refresh has run, the cache holds the same ids as the fresh answer.
        assertEquals(idKeys.map { fresh.getString(it) }, idKeys.map { cached.getString(it) })
        val info2 = TestEnv.call(bridge, "Device", "getDeviceInfo").getJSObject("data")!!
        assertEquals(idKeys.map { fresh.getString(it) }, idKeys.map { info2.getString(it) })
        // deviceId is itself a JSON string carrying the same guid.
        assertEquals(fresh.getString("guid"), JSONObject(info2.getString("deviceId")).getString("guid"))
    }

    @Test
    fun aFailedDeviceCheckTokenIsRejectedAndReported() {
        val bridge = TestEnv.mainActivity().bridge
        // the device-check SDK's hidden strings are blank here: it answers "not initialised"
        val answer = TestEnv.call(bridge, "Device", "getNTESCSToken")
        // The failure code is carried in the rejection message.
        assertEquals("getNTESCSToken fail, code: 1003", answer.getJSObject("error")!!.getString("message"))
        TestEnv.idleUntil { TestEnv.events("data_report").isNotEmpty() }
        // The last data_report payload holds trackEvents as a JSON string, so the event is parsed
        // twice.
        val event = JSONObject(JSONObject(TestEnv.events("data_report").last()).getString("trackEvents"))
        assertEquals("technical_report", event.getString("eventId"))
        assertEquals("initNTESCSDevice error,result.code is 1003", event.getJSONObject("properties").getString("errMsg"))
    }
}
