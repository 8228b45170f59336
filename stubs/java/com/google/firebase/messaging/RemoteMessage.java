// Stand-in for Firebase Messaging's RemoteMessage: firebase-messaging's registration token needs
// Google Play services and the FCM server, which these machines don't have. A message is a Bundle;
// "google.message_id" is its id, "notification.*" keys carry the notification part
// (title, body, channel_id, tag, click_action, link, image) and the other strings are the data.
package com.google.firebase.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Firebase skips "gcm." keys here rather than "notification." ones, matching where its
            // notification keys live.
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("notification.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            // A new Notification is built on each call; Firebase's RemoteMessage keeps and returns
            // one.
            if (key.startsWith("notification.")) return new Notification(new NotificationParams(bundle));
        }
        return null;
    }

    public Intent toIntent() {
        return new Intent().putExtras(bundle);
    }

    public static class Notification {
        private final NotificationParams params;

        Notification(NotificationParams params) {
            this.params = params;
        }

        public String getTitle() { return params.getString("notification.title"); }

        public String getBody() { return params.getString("notification.body"); }

        public String getClickAction() { return params.getString("notification.click_action"); }

        public Uri getLink() { return params.getUri("notification.link"); }

        public Uri getImageUrl() { return params.getUri("notification.image"); }
    }
}
