/*
 * setReactContext replaces the one stored context; emit reads it and sends a name with a string
 * payload through RCTDeviceEventEmitter.
 */
package com.quatetec.platform.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quatetec.common.log.AppLog;

/**
 * Sends native events to JS from anywhere in the app, through the React context that
 * NativeBridgeModule registers. Events are dropped, not queued, while no React instance is active.
 */
public final class RNEventEmitter {
    /**
     * volatile so emit on any thread sees the latest context.
     */
    private static volatile ReactApplicationContext reactContext;

    private RNEventEmitter() {
    }

    public static void setReactContext(ReactApplicationContext context) {
        reactContext = context;
    }

    public static void emit(String eventName, String data) {
        // One read, so the check and the send use the same context even if it is replaced
        // meanwhile.
        ReactApplicationContext context = reactContext;
        if (context == null || !context.hasActiveReactInstance()) {
            AppLog.Companion.warn("RNEventEmitter", "No active React instance for event: " + eventName);
            return;
        }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }
}
