// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A JS object as seen from Java. Getters throw NoSuchElementException for a missing key. */
public interface ReadableMap {
    /**
     * Unlike React Native's ReadableMap, no hasKey, isNull or getInt is declared here.
     */
    ReadableMapKeySetIterator keySetIterator();

    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /** Plain copy; nested maps become HashMaps too. */
    HashMap<String, Object> toHashMap();
}
