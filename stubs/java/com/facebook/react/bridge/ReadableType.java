// Stand-in for React Native (com.facebook.react:react-android is not served here; this runs no JavaScript).
package com.facebook.react.bridge;

/** Kind of a value held in a ReadableMap. */
public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
