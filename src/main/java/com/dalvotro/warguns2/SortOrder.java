/*
 * MANUAL is the only value and the PlaylistBuilder default.
 */
package com.dalvotro.warguns2;

public enum SortOrder {
    MANUAL
}
