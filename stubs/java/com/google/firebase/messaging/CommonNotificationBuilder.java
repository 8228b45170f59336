// Stand-in for Firebase Messaging's CommonNotificationBuilder: firebase-messaging's registration
// token needs Google Play services and the FCM server, which these machines don't have. The channel
// a notification goes to and the notification built from a message's params.
package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import androidx.core.app.NotificationCompat;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommonNotificationBuilder {
    private static final String FCM_FALLBACK_NOTIFICATION_CHANNEL = "fcm_fallback_notification_channel";
    private static final String DEFAULT_CHANNEL_KEY = "com.google.firebase.messaging.default_notification_channel_id";
    private static final String DEFAULT_ICON_KEY = "com.google.firebase.messaging.default_notification_icon";
    private static final AtomicInteger requestCode = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private CommonNotificationBuilder() {}

    /** The message's channel if it exists, else the manifest's default one, else the fallback channel. */
    public static String getOrCreateChannel(Context context, String msgChannel, Bundle metadata) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (!TextUtils.isEmpty(msgChannel) && nm.getNotificationChannel(msgChannel) != null) return msgChannel;
        String defaultChannel = metadata.getString(DEFAULT_CHANNEL_KEY);
        if (!TextUtils.isEmpty(defaultChannel) && nm.getNotificationChannel(defaultChannel) != null) return defaultChannel;
        if (nm.getNotificationChannel(FCM_FALLBACK_NOTIFICATION_CHANNEL) == null) {
            // The channel name is fixed text here; Firebase takes the fallback channel's name from
            // a string resource.
            nm.createNotificationChannel(new NotificationChannel(FCM_FALLBACK_NOTIFICATION_CHANNEL,
                    "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return FCM_FALLBACK_NOTIFICATION_CHANNEL;
    }

    public static DisplayNotificationInfo createNotificationInfo(Context appContext, Context context,
            NotificationParams params, String channelId, Bundle manifestMetadata) {
        // Only auto-cancel, title, body, small icon and tap intent are set; Firebase's builder
        // also applies keys such as color, sound and ticker from the message.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setAutoCancel(true);
        String title = params.getString("notification.title");
        builder.setContentTitle(TextUtils.isEmpty(title) ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title);
        String body = params.getString("notification.body");
        if (!TextUtils.isEmpty(body)) {
            builder.setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
        int icon = manifestMetadata.getInt(DEFAULT_ICON_KEY, context.getApplicationInfo().icon);
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon);
        builder.setContentIntent(createContentIntent(context, params));
        String tag = params.getString("notification.tag");
        return new DisplayNotificationInfo(builder,
                TextUtils.isEmpty(tag) ? "FCM-Notification:" + SystemClock.uptimeMillis() : tag, 0);
    }

    /** A tap opens the click action, else the link, else the launcher activity, with the message's data. */
    private static PendingIntent createContentIntent(Context context, NotificationParams params) {
        String action = params.getString("notification.click_action");
        Intent intent;
        if (!TextUtils.isEmpty(action)) {
            intent = new Intent(action).setPackage(context.getPackageName());
        } else if (params.getUri("notification.link") != null) {
            intent = new Intent(Intent.ACTION_VIEW, params.getUri("notification.link")).setPackage(context.getPackageName());
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) return null;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtras(params.extrasWithoutNotificationKeys());
        return PendingIntent.getActivity(context, requestCode.incrementAndGet(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static class DisplayNotificationInfo {
        public final NotificationCompat.Builder notificationBuilder;
        public final String tag;
        public final int id;

        DisplayNotificationInfo(NotificationCompat.Builder notificationBuilder, String tag, int id) {
            this.notificationBuilder = notificationBuilder;
            this.tag = tag;
            this.id = id;
        }
    }
}
