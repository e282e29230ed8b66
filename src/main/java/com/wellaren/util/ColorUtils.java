/*
 * Picks black or white to draw over a given background colour.
 */
package com.wellaren.util;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * White or black, whichever reads on the given colour (by its perceived brightness).
     */
    public static int getContrastColor(final int color) {
        // The channels run 0 to 255 and alpha is ignored. #FFEB3B gives 76.2 + 137.9 + 6.7 ≈
        // 220.9, so black; pure blue gives about 29.1, so white.
        final double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
