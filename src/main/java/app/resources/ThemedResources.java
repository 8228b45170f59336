package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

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
        // Colors are resolved through ContextCompat, while drawables below use a different lookup.
        return ContextCompat.getColorStateList(context, id);
    }

    /**
     * Gets a Drawable for the given id, which might be themed.
     *
     * @param context the Context
     * @param id      the id to get the Drawable for
     * @return the Drawable
     */
    public static Drawable getDrawable(Context context, int id) {
        // Drawables are resolved through AppCompatResources, not through ContextCompat.
        return AppCompatResources.getDrawable(context, id);
    }
}
