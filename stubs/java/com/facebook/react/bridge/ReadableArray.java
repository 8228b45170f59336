// Stand-in for React Native (com.facebook.react:react-android is not served here; this runs no JavaScript).
package com.facebook.react.bridge;

/** Type of an array value; the project calls no member on it. */
public interface ReadableArray {
}
