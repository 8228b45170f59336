// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;

/** Base of the project's native modules: keeps the context they were created with. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * React Native's class also exposes getReactApplicationContext(); here the context serves only
     * getCurrentActivity.
     */
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /** The resumed host activity, or null. */
    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    @Override
    public void initialize() {
    }

    @Override
    public void invalidate() {
    }
}
