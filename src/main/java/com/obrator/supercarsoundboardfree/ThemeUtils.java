package com.obrator.supercarsoundboardfree;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and styles from the current theme and picks text colors for dark or light
 * backgrounds (the Material primary and secondary text colors).
 */
public final class ThemeUtils {
    private static final int PRIMARY_ON_DARK = 0xFFFFFFFF;
    private static final int SECONDARY_ON_DARK = 0xB3FFFFFF;
    private static final int PRIMARY_ON_LIGHT = 0xDE000000;
    private static final int SECONDARY_ON_LIGHT = 0x8A000000;

    private ThemeUtils() {
    }

    /**
     * The color a theme attribute resolves to, either a color literal or a color resource; 0 when
     * the attribute is not set.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /**
     * The resource id (for instance a style) a theme attribute refers to; 0 when the attribute is
     * not set or holds no reference.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme is dark when its primary text color is light, that is when text is drawn light on a
     * dark background.
     */
    public static boolean isDarkTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            if (!a.hasValue(0)) {
                return false;
            }
            int textColor = a.getColor(0, Color.BLACK);
            return luminance(textColor) > 0.5;
        } finally {
            a.recycle();
        }
    }

    public static int getForegroundColor(boolean darkTheme) {
        return darkTheme ? PRIMARY_ON_DARK : PRIMARY_ON_LIGHT;
    }

    /**
     * The secondary text color to go with foregroundColor: the theme's own secondary color when
     * foregroundColor is the theme's primary text color, otherwise foregroundColor itself dimmed
     * by the same ratio.
     */
    public static int getSecondaryForegroundColor(boolean darkTheme, int foregroundColor) {
        int primary = getForegroundColor(darkTheme);
        int secondary = darkTheme ? SECONDARY_ON_DARK : SECONDARY_ON_LIGHT;
        if (foregroundColor == primary) {
            return secondary;
        }
        int alpha = Color.alpha(foregroundColor) * Color.alpha(secondary) / Color.alpha(primary);
        return (foregroundColor & 0x00FFFFFF) | (alpha << 24);
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }
}
