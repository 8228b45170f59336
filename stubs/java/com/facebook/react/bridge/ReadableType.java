// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.bridge;

/** Kind of a value held in a ReadableMap. */
public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
