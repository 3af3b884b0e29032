/*
 * Seven states, from NONE to READY; a broadcast's name turns back into one with valueOf.
 */
package com.dalvotro.warguns2;

/**
 * State of one item in the audio cache. It travels in broadcasts as its name().
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
