// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react;

/** Implemented by the Application; hands its ReactNativeHost to every ReactActivity. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
