package com.velvavo.lgusndapplroffln;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads colours and styles from the current theme, for the screens' toolbar and media controls
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // The resource id that a theme attribute points at, or 0
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // References are followed to the end. 0 means the attribute is absent, or it resolves to
        // an inline value rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The colour of a theme attribute
    public static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // The result is not checked. An attribute missing from the theme yields the TypedValue's
        // initial data, 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    // The context styled by the given theme or theme overlay
    public static Context getThemedContext(final Context context, final int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    // The primary text colour of a (themed) context
    public static int getPrimaryTextColor(final Context context) {
        // Opaque black is used when the theme defines no primary text colour.
        return getTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    // The secondary text colour of a (themed) context; the given primary colour where it has none
    public static int getSecondaryTextColor(final Context context, final int primaryColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getTextColor(final Context context, final int attr, final int defaultColor) {
        // The TypedArray must be recycled after use, which is why the read sits in try/finally.
        final TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
        try {
            return attributes.getColor(0, defaultColor);
        } finally {
            attributes.recycle();
        }
    }
}
