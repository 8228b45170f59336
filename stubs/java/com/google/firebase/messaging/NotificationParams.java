// Stand-in for Firebase Messaging's NotificationParams: firebase-messaging's registration token
// needs Google Play services and the FCM server, which these machines don't have. The notification
// keys ("notification.*") of a delivered message bundle.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class NotificationParams {
    final Bundle data;

    public NotificationParams(Bundle data) {
        this.data = new Bundle(data);
    }

    public String getNotificationChannelId() {
        return getString("notification.channel_id");
    }

    /**
     * Keys are read exactly as given, under "notification."; Firebase's own keys start with
     * "gcm.n.".
     */
    String getString(String key) {
        return data.getString(key);
    }

    Uri getUri(String key) {
        String value = getString(key);
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    /** The message bundle less the notification keys: what the tap intent carries. */
    Bundle extrasWithoutNotificationKeys() {
        Bundle extras = new Bundle(data);
        for (String key : data.keySet()) {
            if (key.startsWith("notification.")) extras.remove(key);
        }
        return extras;
    }
}
