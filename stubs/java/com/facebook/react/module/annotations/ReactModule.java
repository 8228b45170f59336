// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.module.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a native module class (the same name its getName() returns). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReactModule {
    /**
     * React Native's version also has needsEagerInit; not declared here.
     */
    String name();
}
