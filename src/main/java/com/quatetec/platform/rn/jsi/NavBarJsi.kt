package com.quatetec.platform.rn.jsi

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** The system navigation bar of the screen: its colour, visibility and transparency. */
class NavBarJsi(private val activity: AppCompatActivity) {
    private val controller get() = WindowCompat.getInsetsController(activity.window, activity.window.decorView)

    fun setNavigationBarColor(request: JsiRequest) {
        val color = runCatching { Color.parseColor(request.params.optString("color")) }.getOrNull()
            ?: return request.reject("Invalid color")
        activity.window.navigationBarColor = color
        request.resolve()
    }

    fun hide(request: JsiRequest) {
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        request.resolve()
    }

    fun show(request: JsiRequest) {
        controller.show(WindowInsetsCompat.Type.navigationBars())
        request.resolve()
    }

    /** Transparent: the page draws behind a clear bar; otherwise the bar takes its own space again. */
    fun setTransparency(request: JsiRequest) {
        val transparent = request.params.optBoolean("isTransparent")
        WindowCompat.setDecorFitsSystemWindows(activity.window, !transparent)
        if (transparent) activity.window.navigationBarColor = Color.TRANSPARENT
        request.resolve()
    }
}
