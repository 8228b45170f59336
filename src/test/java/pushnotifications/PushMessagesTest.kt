/*
 * Feeds FCM messages and tokens straight into MessagingService and follows each one out to what it
 * reaches: the notification in the NotificationManager shadow, events answered to listeners the
 * page registered through the PushNotifications plugin, a tap delivered back to the running
 * activity, and the stored token. Each test opens the main activity and registers its listeners
 * before feeding the service, so the events have a callback to answer. Page events arrive
 * asynchronously, so TestEnv.idleUntil waits for them instead of reading them at once.
 */
package pushnotifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import app.appsflyer.AppsFlyerKeyProvider
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.quatetec.TestEnv
import com.quatetec.common.pushnotifications.MessagingService
import com.quatetec.common.utils.WebViewSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** FCM messages and tokens as the app's MessagingService receives them, through to the page. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {

    /**
     * A fresh service per use, built through its lifecycle so onCreate has run before any message
     * or token is fed to it.
     */
    private fun service() = Robolectric.buildService(MessagingService::class.java).create().get()

    /**
     * Each pair becomes a String extra of the Bundle that RemoteMessage wraps, so every value,
     * even a number like 42, goes in as text.
     */
    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } })

    private fun notifications() = TestEnv.app().getSystemService(NotificationManager::class.java)

    /** The page's PushNotifications.addListener(event): returns the id its events come back with. */
    private fun listen(bridge: Bridge, event: String) = TestEnv.post(bridge, "PushNotifications", "addListener", JSObject().put("eventName", event))

    /**
     * Each answer to the listener's call id carries its payload under data; !! throws at once if
     * one arrives without it.
     */
    private fun events(id: String) = TestEnv.answers(id).map { it.getJSObject("data")!! }

    @Test
    fun alertMessageIsShownReachesThePageAndItsTapToo() {
        val activity = TestEnv.mainActivity()
        val bridge = activity.bridge
        val received = listen(bridge, "pushNotificationReceived")
        val tapped = listen(bridge, "pushNotificationActionPerformed")
        // The orders channel is created first so that notification.channel_id names an existing
        // channel; the shown notification is later checked to sit on it.
        assertTrue(TestEnv.call(bridge, "PushNotifications", "createChannel", JSObject().put("id", "orders").put("name", "Orders")).getBoolean("success"))

        service().onMessageReceived(message("google.message_id" to "m-1", "notification.title" to "Order shipped",
            "notification.body" to "On its way", "notification.channel_id" to "orders", "orderId" to "42"))

        // single() also proves the message produced exactly one notification.
        val shown = shadowOf(notifications()).allNotifications.single()
        assertEquals("Order shipped", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("On its way", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("orders", shown.channelId)
        // The page event mirrors the message: its id is google.message_id, and its data object
        // holds the custom orderId pair.
        assertTrue(TestEnv.idleUntil { events(received).isNotEmpty() })
        val event = events(received).single()
        assertEquals("m-1", event.getString("id"))
        assertEquals("Order shipped", event.getString("title"))
        assertEquals("42", event.getJSObject("data")!!.getString("orderId"))

        // the tap opens the app with the notification's intent; the running activity gets it
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(shown.contentIntent).savedIntent)
        // The tap comes back with actionId tap and nests the original notification with the same
        // id and data, so the page can tell which message was tapped.
        assertTrue(TestEnv.idleUntil { events(tapped).isNotEmpty() })
        val tap = events(tapped).single()
        assertEquals("tap", tap.getString("actionId"))
        assertEquals("m-1", tap.getJSObject("notification")!!.getString("id"))
        assertEquals("42", tap.getJSObject("notification")!!.getJSObject("data")!!.getString("orderId"))
    }

    @Test
    fun skyRedPacketStaysOutOfTheForegroundAndClearsRemindersAndBadge() {
        // The manufacturer is set to samsung for this test; the badge reset is then expected as a
        // BADGE_COUNT_UPDATE broadcast.
        ShadowBuild.setManufacturer("samsung")
        val bridge = TestEnv.mainActivity().bridge
        val received = listen(bridge, "pushNotificationReceived")
        // the process comes to the front (Robolectric runs no androidx.startup provider for ProcessLifecycleOwner)
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val nm = notifications()
        val reminder = Notification.Builder(TestEnv.app(), "reminders").setSmallIcon(android.R.drawable.star_on).build()
        // Two notifications exist before the message arrives. The one tagged PUSH_BADGE_red_packet
        // is expected to be cleared, and the chat one to survive.
        nm.notify("PUSH_BADGE_red_packet", 7, reminder)
        nm.notify("chat", 8, reminder)
        // Broadcasts sent so far are dropped, so the single() below sees only what the message
        // triggers.
        shadowOf(TestEnv.app()).clearBroadcastIntents()

        service().onMessageReceived(message("google.message_id" to "m-2", "notification.title" to "Red packet rain",
            "bizPushType" to "SKY_RED_PACKET"))

        // Only chat remains: in the foreground the red-packet message adds no notification of its
        // own and removes the reminder, yet it still reaches the page.
        assertEquals(listOf("chat"), nm.activeNotifications.map { it.tag })
        val badge = shadowOf(TestEnv.app()).broadcastIntents.single { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        // A default of -1 tells a missing extra apart from the expected count of 0.
        assertEquals(0, badge.getIntExtra("badge_count", -1))
        assertTrue(TestEnv.idleUntil { events(received).isNotEmpty() })
        assertEquals("m-2", events(received).single().getString("id"))

        // in the background the reminder is off: the same kind of message is shown
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        service().onMessageReceived(message("google.message_id" to "m-3", "notification.title" to "Red packet rain",
            "bizPushType" to "SKY_RED_PACKET"))
        // Two: chat plus the newly shown notification. The reminder was already removed by the
        // first message.
        assertEquals(2, nm.activeNotifications.size)
    }

    @Test
    fun newTokenReachesThePluginAndUninstallTracking() {
        val bridge = TestEnv.mainActivity().bridge
        val registration = listen(bridge, "registration")
        // After register, the registration event, getToken and the fcmToken value in
        // WebViewSettings must all hold the token that FirebaseMessaging reports.
        assertTrue(TestEnv.call(bridge, "PushNotifications", "register").getBoolean("success"))
        val token = FirebaseMessaging.getInstance().token.result
        assertTrue(TestEnv.idleUntil { events(registration).isNotEmpty() })
        assertEquals(token, events(registration).single().getString("value"))
        assertEquals(token, TestEnv.call(bridge, "PushNotifications", "getToken").getJSObject("data")!!.getString("token"))
        assertEquals(token, WebViewSettings.getString("fcmToken", ""))

        // FCM rolls the token; AppsFlyer is on when the app has a dev key
        val devKey = AppsFlyerKeyProvider::class.java.getDeclaredField("cachedDevKey").apply { isAccessible = true }
        // cachedDevKey is static, so the receiver is null. The finally resets it so later tests
        // see no dev key, even if onNewToken throws.
        devKey.set(null, "test-dev-key")
        try {
            service().onNewToken("rolled-token")
        } finally {
            devKey.set(null, null)
        }
        // A second registration event: the first came from register, and this one from the rolled
        // token.
        assertTrue(TestEnv.idleUntil { events(registration).size == 2 })
        assertEquals("rolled-token", events(registration)[1].getString("value"))
        val appsFlyer = TestEnv.app().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
        // The rolled token landing under afUninstallToken in AppsFlyer's own preferences shows
        // that onNewToken passed it on for uninstall tracking.
        assertEquals("rolled-token", appsFlyer.getString("afUninstallToken", null))
    }
}
