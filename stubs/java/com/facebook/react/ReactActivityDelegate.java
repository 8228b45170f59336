// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Connects a ReactActivity to the host's context: "starts" the main component with the launch
 * options and forwards the activity's lifecycle and results to the context's listeners.
 */
public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;
    private ReactApplicationContext reactContext;
    private Bundle startedLaunchOptions;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    /** Initial properties for the main component; none by default. */
    protected Bundle getLaunchOptions() {
        return null;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    /** The launch options the component was started with in onCreate (what JS would get as props). */
    public Bundle getStartedLaunchOptions() {
        return startedLaunchOptions;
    }

    protected ReactNativeHost getReactNativeHost() {
        if (!(activity.getApplication() instanceof ReactApplication)) {
            throw new IllegalStateException("The Application must implement ReactApplication");
        }
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Nothing is rendered here: the delegate only takes the host's context and keeps the
        // launch options, whereas React Native creates a root view and starts the main component
        // with them.
        reactContext = getReactNativeHost().getReactContext();
        startedLaunchOptions = getLaunchOptions();
    }

    public void onResume() {
        reactContext.onHostResume(activity);
    }

    public void onPause() {
        reactContext.onHostPause();
    }

    public void onDestroy() {
        reactContext.onHostDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        reactContext.onNewIntent(activity, intent);
    }

    public void onUserLeaveHint() {
        reactContext.onUserLeaveHint(activity);
    }
}
