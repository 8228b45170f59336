// Stand-in for React Native (com.facebook.react:react-android is not served here; this runs no JavaScript).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Activity results and new intents, as forwarded by ReactActivity. */
public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    default void onUserLeaveHint(Activity activity) {
    }
}
