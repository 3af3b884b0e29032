/*
 * Formatting helpers with no state; they cannot be instantiated.
 */
package com.dalvotro.warguns2;

final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 65000 gives "1:05"; a negative time gives "0:00".
     */
    static String formatTime(final int millis) {
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int seconds = totalSeconds % 60;
        // Minutes are not capped at 59; for example 3,600,000 ms gives "60:00" and 9000 gives
        // "0:09".
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
