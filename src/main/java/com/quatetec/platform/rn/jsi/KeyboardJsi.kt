package com.quatetec.platform.rn.jsi

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity

/** Shows or hides the soft keyboard for the focused view. */
class KeyboardJsi(private val activity: AppCompatActivity) {
    private val imm get() = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    private val focused get() = activity.currentFocus ?: activity.window.decorView

    fun show(request: JsiRequest) {
        imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
        request.resolve()
    }

    fun hide(request: JsiRequest) {
        imm.hideSoftInputFromWindow(focused.windowToken, 0)
        request.resolve()
    }
}
