// Stand-in for React Native (com.facebook.react:react-android is not served here; this runs no JavaScript).
package com.facebook.react.bridge;

/** The answer to an asynchronous JS call: settled once, by resolve or reject. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
