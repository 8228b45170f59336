// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the one ReactApplicationContext of the process. The context is made on first use: each
 * package's native modules are created with it, registered by name and initialized.
 */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /** The live context, created with its modules on the first call. */
    public synchronized ReactApplicationContext getReactContext() {
        if (reactContext == null) {
            // The context is built at once on the calling thread with no JS bundle, whereas React
            // Native builds its context through a ReactInstanceManager.
            ReactApplicationContext context = new ReactApplicationContext(application);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : getPackages()) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
            context.initializeWithModules(modules);
            reactContext = context;
        }
        return reactContext;
    }
}
