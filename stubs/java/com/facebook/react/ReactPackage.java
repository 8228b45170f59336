// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** A set of native modules; the host asks each package for its modules once per context. */
public interface ReactPackage {
    /**
     * React Native's ReactPackage also declares createViewManagers, which is absent here.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
