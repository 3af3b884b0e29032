/*
 * Immutable value object: the constructor sets all seven fields and the class only has getters. A
 * shared EMPTY instance, all zeros with an empty title, stands in when there is no info.
 */
package com.dalvotro.warguns2;

/**
 * A live stream's status as its server's /7.html page reports it, for the track info dialog.
 */
final class DialogProvider {
    private static final DialogProvider EMPTY = new DialogProvider(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Six int parameters come in a row, so a caller that swaps two still compiles; the order is
     * current listeners, status, peak, max, unique listeners, bitrate, then the song title.
     */
    DialogProvider(final int CURRENT_LISTENERS, final int STATUS, final int PEAK_LISTENERS,
            final int MAX_LISTENERS, final int UNIQUE_LISTENERS, final int BITRATE,
            final String SONG_TITLE) {
        currentListeners = CURRENT_LISTENERS;
        status = STATUS;
        peakListeners = PEAK_LISTENERS;
        maxListeners = MAX_LISTENERS;
        uniqueListeners = UNIQUE_LISTENERS;
        bitrate = BITRATE;
        songTitle = SONG_TITLE;
    }

    /**
     * The one instance that stands for "no stream info"; callers compare against it by identity.
     */
    static DialogProvider empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
