/*
 * Playlist.moveToNext and moveToPrevious read this to choose between repeating and wrapping.
 */
package com.dalvotro.warguns2;

public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
