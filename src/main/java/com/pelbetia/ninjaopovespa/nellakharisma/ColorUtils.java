/*
 * Supplies two app-wide values: the accent colour resolved from the current theme through
 * ThemeUtils, and the app's label used for sharing.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;

/**
 * The app's accent colour and the name it shares under.
 */
public final class ColorUtils {

    /**
     * The theme's accent colour.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, android.R.attr.colorAccent);
    }

    /**
     * The name shared when no track can be named: the app's own.
     */
    public static String getShareName(Context context, int color) {
        // loadLabel resolves the application's label through the package manager, and toString
        // drops any styling.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private ColorUtils() {
    }
}
