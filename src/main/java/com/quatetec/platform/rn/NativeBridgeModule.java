/*
 * Native module that forwards host lifecycle and activity events to JavaScript as device events
 * and offers an echo method. The constructor hands the context to RNEventEmitter; initialize
 * attaches the two listeners and invalidate detaches them. Every event goes through sendEvent,
 * which drops it when no React instance is active and otherwise emits it on the native modules
 * queue thread. The lifecycle listener sets hostResumed and addListener reads it, so a late
 * onResume subscriber still gets one onResume carrying the current intent extras.
 */
package com.quatetec.platform.rn;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import app.host.AppInfo;
import com.quatetec.common.log.AppLog;

@ReactModule(name = NativeBridgeModule.NAME)
public class NativeBridgeModule extends ReactContextBaseJavaModule {
    public static final String NAME = "NativeBridgeModule";
    private final ReactApplicationContext reactContext;
    /**
     * Only results for this request code with RESULT_OK are forwarded as onActivityResult; other
     * codes and cancelled results are dropped.
     */
    private final int REQUEST_CODE_TEST_ACTIVITY = 1001;
    private boolean hostResumed = false;

    public NativeBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        RNEventEmitter.setReactContext(reactContext);
    }

    /**
     * Events sent before the React instance is ready or after teardown are lost, not queued.
     */
    private void sendEvent(final String eventType, final String data) {
        AppLog.debug(NAME, "eventType: " + eventType + ", data: " + data);
        if (!reactContext.hasActiveReactInstance()) {
            AppLog.Companion.warn(NAME, "No active React instance for event: " + eventType);
            return;
        }

        reactContext.runOnNativeModulesQueueThread(
                new Runnable() {
                    @Override
                    public void run() {
                        reactContext
                                .getJSModule(
                                        DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(eventType, data);
                    }
                });
    }

    private final ActivityEventListener activityEventListener =
            new ActivityEventListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    AppLog.debug(NAME, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
                    if (requestCode == REQUEST_CODE_TEST_ACTIVITY) {
                        if (resultCode == Activity.RESULT_OK) {
                            var params = AppInfo.INSTANCE.extrasToJson(data);
                            sendEvent("onActivityResult", params);
                        }
                    }
                }

                @Override
                public void onNewIntent(Intent intent) {
                    // The extras of every new intent are sent to JS as onIntentParams after
                    // conversion by AppInfo.extrasToJson.
                    var params = AppInfo.INSTANCE.extrasToJson(intent);
                    sendEvent("onIntentParams", params);
                }

                @Override
                public void onUserLeaveHint(Activity activity) {
                    sendEvent("onUserLeaveHint", "{}");
                }
            };

    private final LifecycleEventListener lifecycleEventListener =
            new LifecycleEventListener() {
                @Override
                public void onHostDestroy() {
                    // hostResumed is false after pause or destroy, so addListener replays onResume
                    // only while the host is in the foreground.
                    hostResumed = false;
                    sendEvent("onDestroy", "App onHostDestroy");
                }

                @Override
                public void onHostPause() {
                    hostResumed = false;
                    sendEvent("onPause", "App onHostPause");
                }

                @Override
                public void onHostResume() {
                    hostResumed = true;
                    sendEvent("onResume", "App onHostResume");
                }
            };

    @Override
    public String getName() {
        return NAME;
    }

    /****
     * Called from JavaScript; returns the response through the Promise
     */
    @ReactMethod
    public void callNativeFunction(String param, Promise promise) {
        AppLog.debug(NAME, "callNativeFunction:param: " + param);
        // Resolves at once with the parameter prefixed; no other native work is done.
        promise.resolve("Echo from Android: " + param);
    }

    // Keep: Required for RN built in Event Emitter Calls, Do not delete these method
    @ReactMethod
    public void addListener(String eventName) {
        AppLog.debug(NAME, "Listener added for " + eventName);
        // JS may subscribe after the host has already resumed, so the missed onResume is sent
        // again with the current activity's intent extras. With no current activity, a null intent
        // is passed to extrasToJson.
        if (hostResumed && eventName.equals("onResume")) {
            var act = getCurrentActivity();
            var intent = act != null ? act.getIntent() : null;
            sendEvent("onResume", AppInfo.INSTANCE.extrasToJson(intent));
        }
    }

    // Keep: Required for RN built in Event Emitter Calls, Do not delete these method
    @ReactMethod
    public void removeListeners(int count) {
        // Only logs; this module keeps no listener bookkeeping.
        AppLog.debug(NAME, count + " listeners removed");
    }

    @Override
    public void initialize() {
        super.initialize();
        reactContext.addLifecycleEventListener(lifecycleEventListener);
        reactContext.addActivityEventListener(activityEventListener);
    }

    @Override
    public void invalidate() {
        // Detaching mirrors initialize, so no lifecycle or activity callbacks reach this module
        // after invalidation.
        reactContext.removeLifecycleEventListener(lifecycleEventListener);
        reactContext.removeActivityEventListener(activityEventListener);
    }
}
