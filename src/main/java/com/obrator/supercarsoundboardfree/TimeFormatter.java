package com.obrator.supercarsoundboardfree;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as minutes and two-digit seconds, for example 75500 as
 * "1:15". Minutes are not wrapped into hours, so an hour and a half reads "90:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int totalSeconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
