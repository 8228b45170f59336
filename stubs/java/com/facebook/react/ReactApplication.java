// Stand-in for React Native (com.facebook.react:react-android is not served here; this runs no JavaScript).
package com.facebook.react;

/** Implemented by the Application; hands its ReactNativeHost to every ReactActivity. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
