package com.brineria.mobilelegendsringtone;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the theme, and from the theme that the toolbar_theme attribute names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the current theme refers to, or 0. */
    public static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final argument follows references through to the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context themeFor(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary colour at half strength without one. */
    public static int getInactiveColor(Context themed, int primaryColor) {
        TypedValue value = new TypedValue();
        // Checked separately because resolveColor returns black for a missing attribute, which
        // would look like a real colour.
        if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return resolveColor(themed, android.R.attr.textColorSecondary);
        }
        // Only alpha is halved. Opaque 255 becomes 127, and the red, green and blue stay the same.
        return Color.argb(Color.alpha(primaryColor) / 2, Color.red(primaryColor), Color.green(primaryColor),
                Color.blue(primaryColor));
    }

    /** The colour an attribute of the theme holds, following colour state lists to their default. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // A missing attribute gives black rather than an error.
            return Color.BLACK;
        }
        // The value is not a literal colour, so its resourceId names a colour state list, and the
        // default state's colour is used.
        if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
