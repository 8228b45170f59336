package pushnotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's notification channels: PushNotificationsManager hands it the plugin's createChannel,
 * deleteChannel and listChannels.
 */
class PushBridge(context: Context, private val notificationManager: NotificationManager) {

    /** Creates (or updates) the channel call.id; importance and visibility use Android's values. */
    fun createChannel(call: JSONObject, sucCall: () -> Unit, failCall: (msg: String?) -> Unit) {
        val id = call.optString("id")
        if (id.isEmpty()) return failCall("Channel missing identifier")
        val channel = NotificationChannel(id, call.optString("name", id), call.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT))
        channel.description = call.optString("description")
        if (call.has("visibility")) channel.lockscreenVisibility = call.optInt("visibility")
        channel.enableVibration(call.optBoolean("vibration"))
        channel.enableLights(call.optBoolean("lights"))
        call.optString("lightColor").takeIf { it.isNotEmpty() }?.let { channel.lightColor = Color.parseColor(it) }
        notificationManager.createNotificationChannel(channel)
        sucCall()
    }

    fun deleteChannel(call: JSONObject, sucCall: () -> Unit, failCall: (msg: String?) -> Unit) {
        val id = call.optString("id")
        if (id.isEmpty()) return failCall("Channel missing identifier")
        notificationManager.deleteNotificationChannel(id)
        sucCall()
    }

    fun listChannels(call: JSONObject, sucCall: (data: JSONObject?) -> Unit, failCall: (msg: String?) -> Unit) {
        val channels = JSONArray()
        for (channel in notificationManager.notificationChannels) {
            channels.put(JSONObject().put("id", channel.id).put("name", channel.name.toString())
                .put("description", channel.description).put("importance", channel.importance)
                .put("visibility", channel.lockscreenVisibility).put("vibration", channel.shouldVibrate())
                .put("lights", channel.shouldShowLights()).put("lightColor", String.format("#%06X", 0xFFFFFF and channel.lightColor)))
        }
        sucCall(JSONObject().put("channels", channels))
    }
}
