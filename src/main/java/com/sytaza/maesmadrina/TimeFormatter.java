/*
 * Formats playback positions given in milliseconds as clock text, with US digits whatever the
 * device locale.
 */
package com.sytaza.maesmadrina;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(long millis) {
        // Integer division truncates: 3,725,000 ms gives 3725 s, so 1 hour, 2 minutes and 5
        // seconds, "1:02:05"; 999 ms gives "0:00".
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }
}
