/*
 * Checks the Storage plugin from the page. Values are set, read, removed and cleared in the "app"
 * namespace. A registered key sends window events to the page on each change until it is
 * unregistered. Each method also has its own rejection message for a missing namespace, key or
 * value. Events are read from every script the WebViews ran, so tests compare sets of event data
 * rather than counts.
 */
package com.capacitorjs.plugins.qpon

import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoragePluginTest {
    /**
     * The namespace is always "app", and a null key or value is left out. For example,
     * args("city") yields {"namespace":"app","key":"city"}.
     */
    private fun args(key: String? = null, value: Any? = null) =
        JSObject().put("namespace", "app").apply { key?.let { put("key", it) }; value?.let { put("value", it) } }

    @Test
    fun valuesAreSetReadRemovedAndCleared() {
        val bridge = TestEnv.mainActivity().bridge
        // The plugin nests its value as data.data in the answer, and get returns it untyped, so
        // String and Boolean are both compared as stored.
        fun data(method: String, key: String) = TestEnv.call(bridge, "Storage", method, args(key)).getJSObject("data")!!.get("data")
        TestEnv.call(bridge, "Storage", "set", args("city", "Jakarta"))
        TestEnv.call(bridge, "Storage", "setBoolean", args("onboarded", true))
        assertEquals("Jakarta", data("get", "city"))
        assertEquals(true, data("getBoolean", "onboarded"))

        TestEnv.call(bridge, "Storage", "remove", args("city"))
        // A removed string reads as "" and not as an error.
        assertEquals("", data("get", "city"))
        TestEnv.call(bridge, "Storage", "clear", args())
        // Clearing the namespace also drops booleans, which then read as false.
        assertEquals(false, data("getBoolean", "onboarded"))

        TestEnv.call(bridge, "Storage", "setBoolean", args("muted", true))
        TestEnv.call(bridge, "Storage", "setBoolean", args("muted")) // no value: false
        assertEquals(false, data("getBoolean", "muted"))
    }

    @Test
    fun aRegisteredKeysChangesReachThePageUntilUnregistered() {
        val bridge = TestEnv.mainActivity().bridge
        // earlier tests' activities still observe the event bus: each page receives the event once
        fun eventData(name: String) = TestEnv.events(name).map { JSONObject(it).getString("eventData") }.toSet()
        assertTrue(TestEnv.call(bridge, "Storage", "register", args("cart_count")).getBoolean("success"))
        TestEnv.call(bridge, "Storage", "set", args("cart_count", "3"))
        TestEnv.idleUntil { TestEnv.events("cart_count").isNotEmpty() }
        // Compared as a set because every page still observing the bus receives the same event.
        assertEquals(setOf("3"), eventData("cart_count"))
        assertEquals("EVENT_TYPE_LISTENER", JSONObject(TestEnv.events("cart_count").first()).getString("eventType"))

        assertTrue(TestEnv.call(bridge, "Storage", "unRegister", args("cart_count")).getBoolean("success"))
        // The key is unregistered, so setting "4" must send no event. The assertion at the end
        // checks that only "3" was ever sent.
        TestEnv.call(bridge, "Storage", "set", args("cart_count", "4"))
        assertTrue(TestEnv.call(bridge, "Storage", "postNotifyListener", JSObject().put("key", "cart_open").put("data", "{}")).getBoolean("success"))
        // Waiting for the cart_open event also gives a stray cart_count event for "4" time to
        // arrive before the final check.
        TestEnv.idleUntil { TestEnv.events("cart_open").isNotEmpty() }
        assertEquals(setOf("{}"), eventData("cart_open"))
        assertEquals(setOf("3"), eventData("cart_count"))
    }

    @Test
    fun missingNamespaceKeyOrValueIsRejected() {
        val bridge = TestEnv.mainActivity().bridge
        fun error(method: String, options: JSObject) =
            TestEnv.call(bridge, "Storage", method, options).getJSObject("error")!!.getString("message")
        val keyMissing = "Invalid arguments: namespace, key cannot be null"
        assertEquals(keyMissing, error("get", args()))
        assertEquals(keyMissing, error("getBoolean", JSObject().put("key", "a")))
        // An empty key counts as missing, just like an absent one.
        assertEquals(keyMissing, error("setBoolean", args("", true)))
        // set rejects an empty value, while setBoolean without a value stores false, as the first
        // test shows.
        assertEquals("Invalid arguments: namespace, key, value cannot be null", error("set", args("a", "")))
        // remove and register share a message text of their own, so it is compared exactly as the
        // plugin sends it.
        assertEquals("Invalid arguments: namespace ,key cannot be null", error("remove", args()))
        assertEquals("Invalid arguments: namespace ,key cannot be null", error("register", JSObject().put("key", "a")))
        assertEquals("Invalid arguments: namespace cannot be null", error("clear", JSObject()))
        assertEquals("Invalid arguments: key cannot be null", error("postNotifyListener", JSObject()))
    }
}
