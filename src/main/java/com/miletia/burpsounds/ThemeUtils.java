/*
 * Static helpers that resolve attributes against a context's theme. Resource ids come through
 * Theme.resolveAttribute. Colours come through a one-element styled-attributes array that is
 * always recycled. A ContextThemeWrapper overlays one theme on another.
 */
package com.miletia.burpsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme's attribute refers to, such as a style for toolbar_theme, or
     * 0 when the theme does not set it.
     */
    static int getResourceIdFromAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();

        // The final true resolves references, so an attribute that points to another attribute
        // yields the resource at the end of the chain.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's android:textColorPrimary (the default colour of a colour list), or black when
     * unset.
     */
    static int getForegroundColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's android:textColorSecondary, or fallback when unset.
     */
    static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour the theme's attribute gives, or 0 when unset.
     */
    static int getColorFromAttribute(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Resolves this single attribute against the context's theme; index 0 in the array below
        // refers to it.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});

        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally so the array goes back to its pool even when getColor throws,
            // e.g. for an attribute whose value is not a colour.
            values.recycle();
        }
    }
}
