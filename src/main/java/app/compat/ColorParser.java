/*
 * Turns a hex color string, with or without a leading '#', into an Android color int, accepting
 * only six or eight hex digits.
 */
package app.compat;

import android.graphics.Color;

public abstract class ColorParser {
    public static int parseColor(String color) {
        String colorStr = color;
        if (color.charAt(0) != '#') // Color.parseColor requires a leading '#'
            colorStr = "#" + color;
        int colorLen = colorStr.length();
        // Eight digits are read as RRGGBBAA: "11223344" becomes "#11223344", then "#44112233",
        // moving alpha 0x44 to the front.
        if (colorLen == 7 || colorLen == 9) {
            // #RRGGBBAA is reordered to #AARRGGBB
            colorStr = (colorLen == 7 ? colorStr : ("#" + colorStr.substring(7) + colorStr.substring(1, 7)));
            return Color.parseColor(colorStr);
        }
        throw new IllegalArgumentException("The encoded color space is invalid or unknown");
    }
}
