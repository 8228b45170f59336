// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A JS array as seen from Java. */
public interface ReadableArray {
    /** Plain copy of the elements. */
    ArrayList<Object> toArrayList();
}
