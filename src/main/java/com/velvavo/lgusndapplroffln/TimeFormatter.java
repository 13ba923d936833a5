package com.velvavo.lgusndapplroffln;

import java.util.Locale;

// Formats a track position or duration in milliseconds as m:ss, or h:mm:ss from an hour up
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(final int milliseconds) {
        // Negative input counts as 0, and leftover milliseconds are dropped. 3,725,000 gives
        // 1:02:05, and 65,000 gives 1:05.
        final int totalSeconds = Math.max(milliseconds, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
