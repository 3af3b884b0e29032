/*
 * Only COMPLETED changes moveToNext, and only under ONE_TRACK.
 */
package com.dalvotro.warguns2;

/**
 * Why the playlist cursor moves: a user's prev/next, or the end of a track.
 */
public enum TrackChangeReason {
    MANUAL,
    COMPLETED
}
