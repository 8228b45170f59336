/*
 * Styles an AppCompatActivity's action bar and status bar from optional plugin parameters.
 * applyStyle first chooses a visible action bar or an immersive layout through applyBarMode. It
 * then sets the status bar color and system UI flags, and applies an explicit background color
 * last.
 */
package app.host

import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.capacitorjs.plugins.qpon.StatusBarParam
import com.capacitorjs.plugins.qpon.ToolbarParam
import androidx.core.content.ContextCompat

object StatusBarStyler {

    fun applyStyle(
        activity: AppCompatActivity,
        toolbarParam: ToolbarParam?,
        statusBarParam: StatusBarParam?,
        useStatusBar: Boolean
    ) {
        // With the status bar disabled, only immersive mode is applied and both parameters are
        // ignored.
        if (!useStatusBar) {
            applyBarMode(activity, false)
            return
        }
        // A null toolbar parameter or displayToolbar leaves the action bar as it is.
        toolbarParam?.displayToolbar?.let { applyBarMode(activity, it) }

        // Immersive is the default when no value is given: a transparent bar with content laid out
        // beneath it. Otherwise the bar is white; both cases use dark icons.
        val isImmersive = statusBarParam?.immersive ?: true
        if (isImmersive) {
            activity.window.statusBarColor = ContextCompat.getColor(activity, android.R.color.transparent)
            // Assignment replaces every flag, including LAYOUT_HIDE_NAVIGATION set earlier by
            // setImmersiveMode.
            activity.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            activity.window.statusBarColor = ContextCompat.getColor(activity, android.R.color.white)
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // This runs last so an explicit color overrides both defaults. An unparseable string
        // keeps the default.
        statusBarParam?.backgroundColor?.let { runCatching { activity.window.statusBarColor = Color.parseColor(it) } }
    }
    /**
     * 设置沉浸式模式
     */
    fun setImmersiveMode(activity: AppCompatActivity) {
        val decorView = activity.window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        // ORed into the existing flags, so flags already set stay on.
        decorView.systemUiVisibility = decorView.systemUiVisibility or uiOptions

        activity.window.statusBarColor = Color.TRANSPARENT
        activity.supportActionBar?.hide()
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * Applies the ActionBar or immersive state.
     */
    fun applyBarMode(activity: AppCompatActivity, showToolbar: Boolean) {
        if (showToolbar) {
            configureActionBar(activity)
        } else {
            setImmersiveMode(activity)
        }
    }

    /**
     * 标准导航栏配置
     */
    private fun configureActionBar(activity: AppCompatActivity) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, android.R.color.transparent)
        activity.supportActionBar?.show()
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setDisplayShowCustomEnabled(false)
        activity.supportActionBar?.title = ""
    }
}
