// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.bridge;

/** A Java object that JS would call by its name. */
public interface NativeModule {
    String getName();

    /** Called once after every module of the context is created. */
    void initialize();

    /** Called once when the context is torn down (this stand-in keeps its context for the process). */
    void invalidate();
}
