/*
 * Calls each PushNotifications plugin method the way the page does, then checks both the answer
 * and the device state behind it. That state covers notification permission, FCM auto-init and
 * token, channels in the NotificationManager, and delivered notifications. launch opens a new main
 * activity and returns a caller bound to its bridge, so each test starts on its own activity. Each
 * answer carries success, plus a data object or an error object with a code.
 */
package pushnotifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.google.firebase.messaging.FirebaseMessaging
import com.quatetec.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's PushNotifications calls, answered by the Java plugin through the push manager. */
@RunWith(RobolectricTestRunner::class)
class PushPluginCallsTest {

    private fun launch(): (String, JSObject) -> JSObject {
        val bridge = TestEnv.mainActivity().bridge
        return { method, options -> TestEnv.call(bridge, "PushNotifications", method, options) }
    }

    @Test
    fun permissionsAndRegistration() {
        val call = launch()
        // Before the grant the state is prompt. Once the permission is granted through the
        // Robolectric shadow, requestPermissions and checkPermissions both report granted.
        assertEquals("prompt", call("checkPermissions", JSObject()).getJSObject("data")!!.getString("receive"))
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", call("requestPermissions", JSObject()).getJSObject("data")!!.getString("receive"))
        assertEquals("granted", call("checkPermissions", JSObject()).getJSObject("data")!!.getString("receive"))

        val token = FirebaseMessaging.getInstance().token.result
        // unregister turns FCM auto-init off and gives the token up, so a different token is
        // returned afterwards. register turns auto-init back on.
        assertTrue(call("unregister", JSObject()).getBoolean("success"))
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertNotEquals("unregister gives the token up", token, FirebaseMessaging.getInstance().token.result)
        assertTrue(call("register", JSObject()).getBoolean("success"))
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
    }

    @Test
    fun channelsAreCreatedListedAndDeleted() {
        val call = launch()
        // importance goes in as the plain number 4 and is listed back as
        // NotificationManager.IMPORTANCE_HIGH, which is 4.
        val orders = JSObject().put("id", "orders").put("name", "Orders").put("description", "Order updates").put("importance", 4)
        assertTrue(call("createChannel", orders).getBoolean("success"))
        val listed = call("listChannels", JSObject()).getJSObject("data")!!.getJSONArray("channels")
        val channel = (0 until listed.length()).map { listed.getJSONObject(it) }.single { it.getString("id") == "orders" }
        assertEquals("Orders", channel.getString("name"))
        assertEquals("Order updates", channel.getString("description"))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getInt("importance"))

        // A channel without an id is refused with success false. The error code is the text
        // Channel missing identifier, not a number.
        val noId = call("createChannel", JSObject().put("name", "Nameless"))
        assertFalse(noId.getBoolean("success"))
        assertEquals("Channel missing identifier", noId.getJSObject("error")!!.getString("code"))

        assertTrue(call("deleteChannel", JSObject().put("id", "orders")).getBoolean("success"))
        val after = call("listChannels", JSObject()).getJSObject("data")!!.getJSONArray("channels")
        assertFalse((0 until after.length()).any { after.getJSONObject(it).getString("id") == "orders" })
    }

    @Test
    fun deliveredNotificationsAreListedAndRemoved() {
        val call = launch()
        val nm = TestEnv.app().getSystemService(NotificationManager::class.java)
        // These notifications are posted straight to the NotificationManager rather than through
        // the plugin, so getDeliveredNotifications has to read them back from the system.
        fun post(tag: String, id: Int, title: String) = nm.notify(tag, id, Notification.Builder(TestEnv.app(), "orders")
            .setSmallIcon(android.R.drawable.star_on).setContentTitle(title).setContentText("$title body").build())
        post("a", 1, "First")
        post("b", 2, "Second")
        post("c", 3, "Third")

        val delivered = call("getDeliveredNotifications", JSObject()).getJSObject("data")!!.getJSONArray("notifications")
        val first = (0 until delivered.length()).map { delivered.getJSONObject(it) }.single { it.getString("tag") == "a" }
        assertEquals(1, first.getInt("id"))
        assertEquals("First", first.getString("title"))
        assertEquals("First body", first.getString("body"))

        // Removal names a notification by both id and tag: a with id 1 goes, while b and c stay
        // until removeAllDeliveredNotifications clears them.
        val remove = JSObject().put("notifications", JSArray().put(JSObject().put("id", 1).put("tag", "a")))
        assertTrue(call("removeDeliveredNotifications", remove).getBoolean("success"))
        assertEquals(setOf("b", "c"), nm.activeNotifications.map { it.tag }.toSet())
        assertTrue(call("removeAllDeliveredNotifications", JSObject()).getBoolean("success"))
        assertEquals(0, nm.activeNotifications.size)
    }

    @Test
    fun aListWithANonObjectEntryIsOnlyRejected() {
        val bridge = TestEnv.mainActivity().bridge
        // post only sends the call and returns its id. The answers are read after the next call
        // has been answered.
        val id = TestEnv.post(bridge, "PushNotifications", "removeDeliveredNotifications", JSObject().put("notifications", JSArray().put(5)))
        TestEnv.call(bridge, "PushNotifications", "removeAllDeliveredNotifications") // answered after every answer to the first
        // Exactly one answer, with success false: the list holding the bare number 5 is rejected
        // once, and nothing else comes back for that call.
        assertEquals(listOf(false), TestEnv.answers(id).map { it.getBoolean("success") })
    }
}
