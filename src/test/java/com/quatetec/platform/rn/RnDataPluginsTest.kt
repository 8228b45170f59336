/*
 * Calls the plugins that answer from the app's data through RnScreen, as JS would. Each check
 * reads either the resolved map or the "CODE: message" rejection. call runs the main looper until
 * the promise settles. start plus answerStarted cover methods that open another screen and answer
 * only once it returns. The screen is built on first use, after TestEnv.backend(), and close
 * destroys it after each test.
 */
package com.quatetec.platform.rn

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import com.quatetec.TestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plugin ids that answer from the app's data, called as JS calls them on the RN screen. */
@RunWith(RobolectricTestRunner::class)
class RnDataPluginsTest {
    /**
     * by lazy defers building the activity until screen is first touched, so TestEnv.backend()
     * runs before the activity exists.
     */
    private val screen by lazy { TestEnv.backend(); RnScreen() }

    @After
    fun close() = screen.close()

    @Test
    fun device() {
        val status = screen.call("Device", "getNetworkStatus").value!!
        assertEquals(true, status["hasInternet"])
        assertEquals("WIFI", status["networkType"])
        assertEquals("PLUGIN_ERROR: getNTESCSToken fail, code: 1003", screen.call("Device", "getNTESCSToken").error)
    }

    @Test
    fun appInfo() {
        val info = screen.call("AppInfo", "getAppInfo").value!!
        assertEquals(screen.activity.packageName, info["id"])
        assertEquals("1.0.0_local_20261215", info["realVersionName"])
        // shareToApp opens a chooser for a result. The promise stays pending until answerStarted
        // returns RESULT_OK, and then it resolves with an empty map.
        val shared = screen.start("AppInfo", "shareToApp", "share_type" to "share_more", "text" to "hi")
        assertEquals(Intent.ACTION_CHOOSER, screen.answerStarted(Activity.RESULT_OK).action)
        TestEnv.idleUntil { shared.done }
        assertEquals(emptyMap<String, Any?>(), shared.value)
    }

    @Test
    fun storage() {
        assertEquals(emptyMap<String, Any?>(), screen.call("Storage", "set", "namespace" to "mmkv", "key" to "k", "value" to "v").value)
        assertEquals("v", screen.call("Storage", "get", "namespace" to "mmkv", "key" to "k").value!!["data"])
        // Leaving out namespace rejects with the argument message instead of reading anything.
        assertEquals("PLUGIN_ERROR: Invalid arguments: namespace, key cannot be null", screen.call("Storage", "get", "key" to "k").error)
    }

    @Test
    fun netWork() {
        val key = "key" to "0123456789abcdef"
        // The same 16-character key is used both ways, so decrypting the encrypted output must
        // give back "hello".
        val sealed = screen.call("NetWork", "encrypt", key, "data" to "hello").value!!["data"] as String
        assertEquals("hello", screen.call("NetWork", "decrypt", key, "data" to sealed).value!!["data"])
        val headers = screen.call("NetWork", "signHeaders", "body" to "{}").value!!
        // Only the length of the Sign header is asserted, not its value.
        assertEquals(64, (headers["Sign"] as String).length)
    }

    @Test
    fun logger() {
        val eventData = screen.map("bizNode" to "checkout")
        // eventData goes in as a nested ReadableMap. warn called without it rejects with the
        // message checked below.
        assertEquals(emptyMap<String, Any?>(), screen.call("Logger", "info", "tag" to "t", "data" to "paid", "eventData" to eventData).value)
        assertEquals("PLUGIN_ERROR: eventData is null", screen.call("Logger", "warn", "data" to "x").error)
    }

    @Test
    fun permission() {
        val camera = "permission" to Manifest.permission.CAMERA
        // Robolectric starts with CAMERA not granted. Granting it through the application shadow
        // flips the answer.
        assertEquals(false, screen.call("Permission", "checkPermissionGranted", camera).value!!["granted"])
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(true, screen.call("Permission", "checkPermissionGranted", camera).value!!["granted"])
        // An array param reaches the plugin as a JSON array.
        val all = screen.call("Permission", "checkAllPermissionsGranted", "permissions" to listOf(Manifest.permission.CAMERA))
        assertEquals(true, all.value!!["granted"])
    }

    @Test
    fun pushNotifications() {
        // The token must equal the one FirebaseMessaging itself reports.
        assertEquals(FirebaseMessaging.getInstance().token.result, screen.call("PushNotifications", "getToken").value!!["token"])
        assertEquals("denied", screen.call("PushNotifications", "checkPermissions").value!!["receive"])
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", screen.call("PushNotifications", "checkPermissions").value!!["receive"])
    }

    @Test
    fun unknownIdAndMethod() {
        // An unknown id fails both the sync availability check and a call, whose rejection code
        // starts with PLUGIN_NOT_AVAILABLE. A known id with an unknown method rejects as
        // PLUGIN_ERROR instead.
        assertEquals(false, screen.module.isPluginAvailableSync("Nope"))
        assertTrue(screen.call("Nope", "get").error!!.startsWith("PLUGIN_NOT_AVAILABLE"))
        assertEquals("PLUGIN_ERROR: unknown", screen.call("Storage", "nope").error)
    }
}
