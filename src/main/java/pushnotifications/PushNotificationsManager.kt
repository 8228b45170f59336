/*
 * A process-wide singleton connects Firebase Cloud Messaging and the system NotificationManager to
 * a list of listener callbacks, which receive each event as a JSON object. Incoming messages go
 * through onMessageReceived to handleMessage, which builds the payload, may post a system
 * notification, and emits "pushNotificationReceived". Tokens are reported as "registration" or
 * "registrationError", and taps are reported as "pushNotificationActionPerformed". initialize must
 * run first: until then notificationManager and delegate are null, so manager-backed and channel
 * calls post, list or cancel nothing. The channel calls then run neither callback, and messages
 * are held in pendingMessage.
 */
package pushnotifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.CommonNotificationBuilder
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.NotificationParams
import com.google.firebase.messaging.RemoteMessage
import com.quatetec.common.log.AppLog
import com.quatetec.common.pushnotifications.MessagingService
import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.WebViewSettings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

object PushNotificationsManager {
    private const val TAG = "PushNotificationsPlugin"
    private const val EVENT_REGISTRATION = "registration"
    private const val EVENT_REGISTRATION_ERROR = "registrationError"

    private const val CAP_WEBVIEW_SETTINGS_TAG = "CapWebViewSettings"
    /**
     * Every emitted event goes to each listener in insertion order. ArrayList.remove matches by
     * equals, so removeListener needs the same function object that was passed to addListener.
     */
    private val listeners = ArrayList<(event: String, data: JSONObject) -> Unit>()
    /**
     * Only the first initialize call sets this. It decides whether handleMessage posts a system
     * notification for messages that carry a notification part.
     */
    private var showInForeground = false
    private var delegate: PushBridge? = null
    /**
     * Set once by initialize. onMessageReceived reads it to choose between handling a message now
     * and queuing it.
     */
    private val started = AtomicBoolean(false)
    private const val MESSAGE_ID_KEY = "google.message_id"

    private var notificationManager: NotificationManager? = null
    private var messagingService: MessagingService? = null
    /**
     * Holds a single message, so if several arrive before initialize, only the last one is
     * replayed.
     */
    private var pendingMessage: RemoteMessage? = null

    //region pushnotificationsClickImpls
    private fun getMetaData(): Bundle? {
        // API 33 and later needs the ApplicationInfoFlags overload, while older levels take int
        // flags. A NameNotFoundException yields null, and handleMessage then skips the system
        // notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val applicationInfo =
                    AppContext.context.packageManager.getApplicationInfo(
                        AppContext.context.packageName,
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
                applicationInfo.metaData
            } catch (e: PackageManager.NameNotFoundException) {
                AppLog.errorWithException(TAG, "getBundle e:", e)
                null
            }
        } else {
            getMetaDataLegacy()
        }
    }

    private fun getMetaDataLegacy(): Bundle? {
        return try {
            val applicationInfo =
                AppContext.context.packageManager.getApplicationInfo(
                    AppContext.context.packageName,
                    PackageManager.GET_META_DATA
                )
            return applicationInfo.metaData
        } catch (e: PackageManager.NameNotFoundException) {
            AppLog.errorWithException(TAG, "getBundleLegacy e:", e)
            null
        }
    }

    /**
     * Each listener gets its own JSONObject, such as {"value": token}. With no listeners, the
     * token is dropped.
     */
    fun notifyToken(token: String) {
        for (listener in listeners) {
            val data = JSONObject()
            data.put("value", token)
            listener(EVENT_REGISTRATION, data)
        }
    }

    fun notifyError(error: String) {
        for (listener in listeners) {
            val data = JSONObject()
            data.put("error", error)
            listener(EVENT_REGISTRATION_ERROR, data)
        }
    }

    /**
     * The token is saved in WebViewSettings under "fcmToken" before sucCall receives {"token":
     * token}. On failure, failCall may get null when the exception has no message.
     */
    private fun onFcmTokenComplete(
        failCall: (msg: String?) -> Unit,
        sucCall: (data: JSONObject) -> Unit,
        task: Task<*>
    ) {
        if (!task.isSuccessful) {
            failCall(task.exception?.localizedMessage)
            return
        }
        val token = task.result as String
        AppLog.debug(TAG, "fcmToken received")
        WebViewSettings.putString("fcmToken", token)
        val ret = JSONObject()
        ret.put("token", token)
        sucCall(ret)
    }

    /**
     * Reports through the listeners instead of callbacks, and falls back to "Unknown error" when
     * the exception carries no message.
     */
    private fun onTokenTaskComplete(task: Task<*>) {
        if (!task.isSuccessful) {
            val exceptionMessage = task.exception?.localizedMessage ?: "Unknown error"
            notifyError(exceptionMessage)
            return
        }

        val token = task.result as String
        notifyToken(token)
    }

    private fun showNotification(msg: RemoteMessage, metaData: Bundle, imageUrl: Uri?) {
        // The message's intent extras feed Firebase's NotificationParams and
        // CommonNotificationBuilder, which resolve the channel and notification content against
        // the manifest metadata. A message with no extras posts nothing.
        val data = msg.toIntent().extras ?: return
        val msgData = NotificationParams(data)
        val channelId = CommonNotificationBuilder.getOrCreateChannel(
            AppContext.context, msgData.notificationChannelId, metaData
        )
        val notification = CommonNotificationBuilder.createNotificationInfo(
            AppContext.context, AppContext.context, msgData, channelId, metaData
        )
        val builder = notification.notificationBuilder
        if (imageUrl != null) {
            try {
                // submit().get() blocks the calling thread until the image loads. Any failure is
                // only logged, and the notification is still posted without the picture.
                val bitmap = Glide.with(AppContext.context)
                    .asBitmap()
                    .load(imageUrl)
                    .submit()
                    .get()
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                        .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?))
                }
            } catch (e: Exception) {
                AppLog.errorWithException(TAG, "Failed to load image:$imageUrl", e)
            }
        }
        // Posting again with the same tag and id replaces the earlier notification.
        notificationManager?.notify(notification.tag, notification.id, builder.build())
    }

    /**
     * Example: data {"a":"1"} with notification title "Hi" gives {"id": messageId,
     * "data":{"a":"1"}, "title":"Hi"}. The title, body, click_action and link keys appear only
     * when the message carries them.
     */
    fun handleMessage(remoteMessage: RemoteMessage) {
        val isSkyRedPacket =
            SkyRedPacketReminder.isActive() && SkyRedPacketReminder.isSkyRedPacket(remoteMessage.data)
        val data = JSONObject()

        data.put("id", remoteMessage.messageId)

        val dataObject = JSONObject()
        for ((key, value) in remoteMessage.data) {
            dataObject.put(key, value)
        }

        data.put("data", dataObject)

        remoteMessage.notification?.let { notification ->
            notification.title?.let { title -> data.put("title", title) }
            notification.body?.let { body -> data.put("body", body) }
            notification.clickAction?.let { clickAction -> data.put("click_action", clickAction) }
            notification.link?.let { link -> data.put("link", link.toString()) }

            // A system notification needs all of the following: foreground display enabled, a
            // notification part, readable metadata, and not a sky red packet while the reminder is
            // active.
            if (showInForeground && !isSkyRedPacket) {
                getMetaData()?.let { metaData ->
                    showNotification(remoteMessage, metaData, notification.imageUrl)
                }
            }
        }

        // A suppressed packet also clears existing badge-tagged notifications and the badge, yet
        // listeners below still receive the event.
        if (isSkyRedPacket) {
            SkyRedPacketReminder.clearReminders()
            AppLog.info(TAG, "Suppressed foreground SKY_RED_PACKET notification")
        }

        for (listener in listeners) {
            listener("pushNotificationReceived", data)
        }
    }

    fun clearAll(sucCall: () -> Unit) {
        notificationManager?.cancelAll()
        sucCall()
    }

    /**
     * Each entry is {"tag", "id"}, where a missing tag reads as "" and a missing id as 0. A
     * non-object entry stops the loop with failCall, leaving earlier cancellations in place. A
     * missing "notifications" key succeeds without cancelling anything.
     */
    fun cancelNotifications(call: JSONObject, sucCall: () -> Unit, failCall: (msg: String?) -> Unit) {
        try {
            val notifications = call.optJSONArray("notifications")
            notifications?.let {
                for (i in 0 until it.length()) {
                    val notification = it.optJSONObject(i)
                    if (notification != null) {
                        val tag = notification.optString("tag")
                        // cancel returns Unit, so the elvis branch fires only when
                        // notificationManager is null, which means failCall runs on the first
                        // entry before initialize.
                        notificationManager?.cancel(tag, notification.optInt("id"))
                            ?: return failCall("Expected notifications to be a list of notification objects")
                    } else {
                        return failCall("Expected notifications to be a list of notification objects")
                    }
                }
            }
        } catch (e: JSONException) {
            return failCall(e.message)
        }

        sucCall()
    }

    @Throws(JSONException::class)
    fun createChannel(call: JSONObject, sucCall: () -> Unit, failCall: (msg: String?) -> Unit) {
        delegate?.createChannel(call, sucCall, failCall)
    }

    fun deleteChannel(call: JSONObject, sucCall: () -> Unit, failCall: (msg: String?) -> Unit) {
        delegate?.deleteChannel(call, sucCall, failCall)
    }

    @Throws(JSONException::class)
    fun getDeliveredNotifications(sucCall: (data: JSONObject) -> Unit) {
        val notifications = JSONArray()
        notificationManager?.activeNotifications?.let { resultNotifications ->
            for (result in resultNotifications) {
                val notificationJson = JSONObject()
                notificationJson.put("id", result.id)
                notificationJson.put("tag", result.tag)

                result.notification?.let { notification ->
                    notificationJson.put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    notificationJson.put("body", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                    notificationJson.put("group", notification.group)
                    notificationJson.put("groupSummary", (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0)

                    val dataJson = JSONObject()
                    for (key in notification.extras.keySet()) {
                        dataJson.put(key, notification.extras.getString(key))
                    }
                    notificationJson.put("data", dataJson)
                }

                notifications.put(notificationJson)
            }
        }

        val data = JSONObject()
        data.put("notifications", notifications)
        sucCall(data)
    }

    @Throws(JSONException::class)
    fun listChannels(
        call: JSONObject,
        sucCall: (data: JSONObject?) -> Unit,
        failCall: (msg: String?) -> Unit
    ) {
        delegate?.listChannels(call, sucCall, failCall)
    }

    /**
     * sucCall runs at once, before the token arrives. The token or error is delivered later to the
     * listeners through onTokenTaskComplete.
     */
    fun register(sucCall: () -> Unit) {
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        FirebaseMessaging.getInstance().token.addOnCompleteListener(this::onTokenTaskComplete)
        sucCall()
    }

    /**
     * The deleteToken task is not awaited, so sucCall runs before deletion finishes.
     */
    fun unregister(sucCall: () -> Unit) {
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        FirebaseMessaging.getInstance().deleteToken()
        sucCall()
    }

    /**
     * Calls after the first return immediately, so a different enableForegroundNotifications value
     * has no effect.
     */
    fun initialize(enableForegroundNotifications: Boolean) {
        if (!started.compareAndSet(false, true)) {
            return
        }

        showInForeground = enableForegroundNotifications
        val notificationManager = AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.notificationManager = notificationManager
        this.messagingService = MessagingService()

        // Replay happens after notificationManager is assigned, so a queued message can still post
        // its foreground notification.
        pendingMessage?.let { msg ->
            handleMessage(msg)
            pendingMessage = null
        }
        this.delegate = PushBridge(AppContext.context, notificationManager)
    }

    /**
     * Uses the caller's context and does not depend on initialize.
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        return notificationManager.areNotificationsEnabled()
    }

    //endregion

    fun removeListener(listener: (event: String, data: JSONObject) -> Unit) {
        listeners.remove(listener)
    }

    fun addListener(listener: (event: String, data: JSONObject) -> Unit) {
        listeners.add(listener)
    }
//region pushnotificationsMessageImpls

    fun getToken(activity: FragmentActivity, sucCall: (data: JSONObject) -> Unit, failCall: (msg: String?) -> Unit) {
        // The activity-scoped listener is removed when the activity stops, so a slow token request
        // may then call neither callback.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(activity) { task ->
                onFcmTokenComplete(failCall, sucCall, task)
            }
    }

    fun handleNotificationTap(data: Intent) {
        // Only intents carrying google.message_id count as push taps, and others are ignored.
        // Example: extras {google.message_id:"m1", k:"v"} become
        // {"actionId":"tap","notification":{"id":"m1","data":{"k":"v"}}}. Non-String extras are
        // dropped.
        val extras: BaseBundle = data.extras ?: return

        if (!extras.containsKey(MESSAGE_ID_KEY)) {
            return
        }
        val notificationJson = JSONObject()
        notificationJson.put("id", extras.getString(MESSAGE_ID_KEY))

        val dataJson = JSONObject()
        for (key in extras.keySet().filter { it != MESSAGE_ID_KEY }) {
            dataJson.put(key, extras.getString(key))
        }
        notificationJson.put("data", dataJson)

        val notificationData = JSONObject()
        notificationData.put("actionId", "tap")
        notificationData.put("notification", notificationJson)

        for (listener in listeners) {
            listener("pushNotificationActionPerformed", notificationData)
        }
    }

    /**
     * Before initialize the message is kept in pendingMessage, which initialize replays once and
     * then clears.
     */
    fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (started.get()) handleMessage(remoteMessage) else pendingMessage = remoteMessage
    }

    fun onNewToken(newToken: String) {
        // Unlike getToken, this path sends the token to listeners without storing it in
        // WebViewSettings.
        notifyToken(newToken)
    }


}
