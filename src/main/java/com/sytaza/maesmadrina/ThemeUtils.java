/*
 * Wraps theme lookups for its callers: colours go through obtainStyledAttributes with a
 * one-attribute array and a fallback, resource references through Theme.resolveAttribute, and
 * themedContext wraps a context in another theme. Every method reads the theme afresh; nothing is
 * cached.
 */
package com.sytaza.maesmadrina;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, or -1 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    /**
     * The resource the theme's attribute refers to, such as a style, or 0 when there is none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference attribute comes back as the reference itself, whose
        // resource id is in data; an unresolved attribute or any other value type gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour (its default state), or -1 when it has none.
     */
    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /**
     * Unlike getPrimaryTextColor, the caller chooses what a theme without the attribute yields.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array is recycled in finally, so it goes back to the pool even if getColor throws.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
