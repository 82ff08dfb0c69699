/*
 * Converts between density-independent pixels and physical pixels using the context's display
 * density; at density 2.0, 16 dips give 32 pixels and back.
 */
package com.pridevia.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
    public static double getPixelsFromDips(final Context context, final double dips) {
        final DisplayMetrics displayInformation = context.getResources().getDisplayMetrics();
        return (displayInformation.density * dips);
    }


    public static double getDipsFromPixels(final Context context, final double pixels) {
        final DisplayMetrics displayInformation = context.getResources().getDisplayMetrics();
        return (pixels / displayInformation.density);
    }
}
