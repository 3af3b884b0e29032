/*
 * Playlist stores this setting; nothing in Playlist reorders items by it.
 */
package com.dalvotro.warguns2;

public enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
}
