/*
 * One unsynchronized flag; @JvmField lets Java read and write it as a static field.
 */
package com.quatetec.platform

/**
 * Process-wide launch flags. [enabled] is true from the application's start until the first
 * splash close has reported it to the page (SplashCloseRequest's isApplication).
 */
object PlatformFlags {
    @JvmField
    var enabled = false
}
