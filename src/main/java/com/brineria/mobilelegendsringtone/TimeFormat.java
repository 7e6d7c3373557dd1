/*
 * Turns a millisecond count into a clock-style playing time.
 */
package com.brineria.mobilelegendsringtone;

import java.util.Locale;

/**
 * Formats a playing time.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int milliseconds) {
        // Negative input clamps to 0 and gives "0:00"; 3725000 ms gives 3725 s, hour 1, minute 2
        // and second 5, so "1:02:05".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
