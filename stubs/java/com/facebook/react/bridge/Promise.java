// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.bridge;

/** The answer to an asynchronous JS call: settled once, by resolve or reject. */
public interface Promise {
    /**
     * React Native's Promise also has reject(Throwable), which is absent here.
     */
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
