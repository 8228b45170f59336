/*
 * Tests StorageBridge's keyed get, put and remove with change listeners, using the
 * SharedPreferences fallback it takes when MMKV cannot load. Values land in the CapWebViewSettings
 * preferences. A listener sees each real change and null on removal, and hears nothing after
 * removeListener. A stored value wrapped in quotes is read back as a decoded JSON string.
 */
package com.quatetec.common.storage

import com.quatetec.common.utils.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageBridgeTest {

    @Test
    fun setGetRemoveNotifyTheListener() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        StorageBridge.init(app) // MMKV can't load on the JVM: the SharedPreferences fallback runs
        val changes = mutableListOf<String?>()
        StorageBridge.addListener("app", "token", { changes += it })

        StorageBridge.putString("app", "token", "abc")
        // Storing the same value twice fires the listener once, so changes holds a single entry at
        // this point.
        StorageBridge.putString("app", "token", "abc") // unchanged: no event
        var read: String? = null
        StorageBridge.getString("app", "token") { read = it }
        assertEquals("abc", read)
        assertEquals("abc", app.getSharedPreferences("CapWebViewSettings", 0).getString("token", null))

        StorageBridge.remove("app", "token")
        StorageBridge.getString("app", "token") { read = it }
        // After removal the read gives an empty string, while the listener was given null.
        assertEquals("", read)
        assertEquals(listOf("abc", null), changes)

        StorageBridge.removeListener("app", "token")
        StorageBridge.putString("app", "token", "def")
        assertEquals(2, changes.size)
    }

    @Test
    fun quotedValuesAreReadAsJsonStrings() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        StorageBridge.init(app)
        // Stored as the JSON literal "Ann \"A\"" with its quotes. The read parses it, so the outer
        // quotes and the escapes are gone.
        StorageBridge.putString("app", "name", "\"Ann \\\"A\\\"\"")
        var read: String? = null
        StorageBridge.getString("app", "name") { read = it }
        assertEquals("Ann \"A\"", read)
    }
}
