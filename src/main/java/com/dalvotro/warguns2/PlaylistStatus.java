/*
 * States reported while playlists load, expand and save, including the two error outcomes.
 */
package com.dalvotro.warguns2;

/**
 * What Audio112334_PlaylistManager is doing, or last did. The ERROR broadcast carries the name of
 * one of the ERROR_* values.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_EXPANDING,
    ERROR_SAVING
}
