// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The context shared by the native modules: holds them by name, the host's lifecycle and
 * activity-event listeners, the current activity, and the JS-side event emitter (which records).
 * Active from initializeWithModules on.
 */
public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
    private final DeviceEventManagerModule.RecordingEventEmitter eventEmitter =
            new DeviceEventManagerModule.RecordingEventEmitter();
    private volatile boolean active;
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Registers the modules by name (a name may appear once), then initializes each. */
    public synchronized void initializeWithModules(List<NativeModule> nativeModules) {
        for (NativeModule module : nativeModules) {
            if (modules.containsKey(module.getName())) {
                throw new IllegalStateException("Two native modules named " + module.getName());
            }
            modules.put(module.getName(), module);
        }
        active = true;
        for (NativeModule module : nativeModules) {
            module.initialize();
        }
    }

    public boolean hasActiveReactInstance() {
        return active;
    }

    /** The first module of this class, or null. */
    public synchronized <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    /** There is no separate modules thread here: the work runs at once on the calling thread. */
    public void runOnNativeModulesQueueThread(Runnable runnable) {
        runnable.run();
    }

    /** Only the device event emitter exists; it records what it is given. */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (!active) {
            throw new IllegalStateException("No active React instance");
        }
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName() + " in this stand-in");
        }
        return jsInterface.cast(eventEmitter);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // A listener added while the host is resumed gets no onHostResume until the next resume,
        // whereas React Native calls it at once.
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityListeners.remove(listener);
    }

    // Called by the ReactActivityDelegate.

    public void onHostResume(Activity activity) {
        // The activity is held by a strong reference until onHostDestroy, whereas React Native
        // keeps only a WeakReference to it.
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        currentActivity = null;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = activity;
        for (ActivityEventListener listener : activityListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onUserLeaveHint(Activity activity) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onUserLeaveHint(activity);
        }
    }
}
