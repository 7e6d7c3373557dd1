package com.brineria.mobilelegendsringtone;

import android.content.Context;

/**
 * The app's name and accent colour, for texts the app sends out.
 */
public final class AppInfo {
    /**
     * Holds static helpers only.
     */
    private AppInfo() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        // Resolved against the given context's theme, so the colour follows that context.
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name as plain text; the accent colour is for styled names, which text can't carry. */
    public static String getAppName(Context context, int accentColor) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
