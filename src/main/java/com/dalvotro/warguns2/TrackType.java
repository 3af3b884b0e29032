/*
 * Classifies a playlist item by source; isLiveStream is true only for LIVE_STREAM.
 */
package com.dalvotro.warguns2;

/**
 * Kind of a playlist item, as named in the Audio112334_track_types array.
 */
public enum TrackType {
    ASSET,
    URL,
    LIVE_STREAM;

    public final boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
