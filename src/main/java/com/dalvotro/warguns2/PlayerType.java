/*
 * Has only STREAM, which is also the value used when nothing is stored.
 */
package com.dalvotro.warguns2;

/**
 * How the player gets its audio; stored by name under "player_type" (see PodcastPreferences).
 */
enum PlayerType {
    STREAM
}
