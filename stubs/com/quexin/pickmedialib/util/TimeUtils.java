// Stand-in for the pick-media library's time formatter: milliseconds to mm:ss or hh:mm:ss.
package com.quexin.pickmedialib.util;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /** "mm:ss", or "hh:mm:ss" from one hour on; negative times count as 0. */
    public static String formatTime(long ms) {
        long totalSeconds = Math.max(0, ms) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
