// Stand-in for React Native (com.facebook.react:react-android is not served here; this runs no JavaScript).
package com.facebook.react.bridge;

/** Walks the keys of a ReadableMap. */
public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
