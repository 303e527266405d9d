package w;

import android.graphics.Color;

/**
 * Stand-in for androidx.core ColorUtils: setAlphaComponent sets a colour's alpha, compositeColors composites
 * a colour over a background (simplified: a transparent colour gives the background, else the colour).
 */
public final class ColorUtils {
    private ColorUtils() {}

    public static int compositeColors(int foreground, int background) {
        return Color.alpha(foreground) == 0 ? background : foreground;
    }

    public static int setAlphaComponent(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
