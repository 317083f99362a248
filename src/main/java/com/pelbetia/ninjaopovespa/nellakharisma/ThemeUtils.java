/*
 * Resolves attributes of a context's theme into resource ids, contexts, colours and dimmed
 * colours. Each method stands alone with no shared state, and getTextColor is simply getAttrColor
 * on textColorPrimary.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    /**
     * The resource an attribute of the context's theme points at, or 0 when it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Because resolveRefs is false, a reference is not followed, so data holds the id it
        // points at; an unset attribute makes resolveAttribute return false, giving 0.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha, for controls that are off.
     */
    public static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Here references are followed so the float itself is read; without the attribute, alpha
        // falls back to 0.5.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Only the alpha channel is scaled. An opaque colour (alpha 255) at 0.5 gets round(127.5)
        // = 128, and its red, green and blue stay as they were.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour an attribute of the context's theme gives, black when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            // recycle sits in finally so the TypedArray is returned even when getColor throws.
            values.recycle();
        }
    }

    private ThemeUtils() {
    }
}
