// Stand-in for Firebase Messaging's RemoteMessage (firebase-messaging is not served here): a message
// is the Bundle FCM delivers; "google.*"/"gcm.*" keys are FCM's own, the rest is the data payload,
// and "gcm.n.*" keys carry the notification part (present when "gcm.n.e" is "1").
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
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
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
        return "1".equals(bundle.getString("gcm.n.e")) ? new Notification(new NotificationParams(bundle)) : null;
    }

    public Intent toIntent() {
        return new Intent().putExtras(bundle);
    }

    public static class Notification {
        private final NotificationParams params;

        Notification(NotificationParams params) {
            this.params = params;
        }

        public String getTitle() { return params.getString("gcm.n.title"); }

        public String getBody() { return params.getString("gcm.n.body"); }

        public String getClickAction() { return params.getString("gcm.n.click_action"); }

        public Uri getLink() { return params.getUri("gcm.n.link"); }

        public Uri getImageUrl() { return params.getUri("gcm.n.image"); }
    }
}
