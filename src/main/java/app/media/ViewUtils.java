/*
 * The two pair up: one lets content draw behind the status bar, the other pushes a title view
 * below it.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/** Status bar helpers for screens drawn under a transparent status bar. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Lays the screen out under a transparent status bar; lightStatusBar asks for dark status bar icons. */
    public static void setStatusBarTransparent(Activity activity, boolean lightStatusBar) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN extends layout under the bar without hiding it.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /** Adds the status bar's height to the view's top padding, so that its content clears the bar. */
    public static void adjustTitleBarPadding(View view, Context context) {
        // An id of 0 means no such platform dimension, and nothing is added.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        // Adds to the current top padding, e.g. 8 px plus a 63 px bar gives 71; each further call
        // adds again.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
    }
}
