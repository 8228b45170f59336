/*
 * Each property reads the root insets afresh, divides by the display density and returns a new
 * JSObject; nothing is cached.
 */
package com.capacitorjs.plugins.qpon

import android.app.Activity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.JSObject

/**
 * The window insets the page must keep clear of, read from the activity's window when asked, in
 * CSS pixels (dp). A window not yet laid out has no insets: every value is then 0.
 */
class SafeAreaManager(private val activity: Activity) {

    private fun insets(types: Int): Insets =
        ViewCompat.getRootWindowInsets(activity.window.decorView)?.getInsets(types) ?: Insets.NONE

    /**
     * For example, 84 px at density 2.75 is about 30.5, rounded to 31.
     */
    private fun dp(px: Int): Int = Math.round(px / activity.resources.displayMetrics.density)

    /** {top, bottom, left, right}: the system bars and the display cutout. */
    val safeArea: JSObject
        get() {
            // The combined types give, per side, the larger of bar and cutout, e.g. a 24 dp bar
            // beside a 30 dp cutout yields top 30.
            val i = insets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            return JSObject().put("top", dp(i.top)).put("bottom", dp(i.bottom)).put("left", dp(i.left)).put("right", dp(i.right))
        }

    /** {statusBarHeight} */
    val statusBarHeight: JSObject
        get() = JSObject().put("statusBarHeight", dp(insets(WindowInsetsCompat.Type.statusBars()).top))
}
