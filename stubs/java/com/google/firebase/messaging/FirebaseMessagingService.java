// Stand-in for Firebase Messaging's service base class: firebase-messaging's registration token
// needs Google Play services and the FCM server, which these machines don't have.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** FCM hands each message to onMessageReceived and each new registration token to onNewToken. */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null; Firebase's service returns a binder for message delivery.
        return null;
    }
}
