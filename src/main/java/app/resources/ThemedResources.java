package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.f0_2;

import compat.ContextUtils;

/**
 * Utility class for Themed Resources.
 */
public abstract class ThemedResources {

    /**
     * Gets a color for the given id, which might be themed.
     *
     * @param context the Context
     * @param id      the id to get the color for
     * @return the color
     */
    public static ColorStateList getColorStateList(Context context, int id) {
        // Colors are resolved through ContextUtils, while drawables below use a different lookup.
        return ContextUtils.getColorStateList(context, id);
    }

    /**
     * Gets a Drawable for the given id, which might be themed.
     *
     * @param context the Context
     * @param id      the id to get the Drawable for
     * @return the Drawable
     */
    public static Drawable getDrawable(Context context, int id) {
        // Drawables are resolved via the shared instance from f0_2.g(), not through ContextUtils.
        return f0_2.g().i(context, id);
    }
}
