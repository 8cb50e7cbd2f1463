/*
 * Turns a millisecond count into the player bar's clock text, dropping any fraction of a second.
 */
package com.miletia.burpsounds;

import java.util.Locale;

/**
 * Formats playback times for the player bar.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives "1:05" and 3723000 "1:02:03".
     * Negative times give "0:00".
     */
    static String format(int msecs) {
        // Integer division truncates, so 5999 ms shows "0:05", not "0:06".
        int seconds = Math.max(msecs, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because whole hours are shown on their own; 3723 s gives 62 minutes,
        // and 62 % 60 = 2.
        int minutes = (seconds / 60) % 60;

        seconds %= 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
