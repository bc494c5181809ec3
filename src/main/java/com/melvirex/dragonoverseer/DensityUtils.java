/*
 * Converts between pixels and dp by scaling with StartScreen.densityDpi over the 160 dpi baseline,
 * rounding to the nearest int.
 */
package com.melvirex.dragonoverseer;

import android.util.DisplayMetrics;

public class DensityUtils {
    public static int pxToDp(final int px) {
        return Math.round(px / (StartScreen.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int dpToPx(final int dp) {
        // At 480 dpi the factor is 3, so dpToPx(10) returns 30.
        return Math.round(dp * (StartScreen.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

}
