/*
 * Reads app settings from the default SharedPreferences; nothing here writes them.
 */
package com.dalvotro.warguns2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings read from the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(final Context context) {
        // With no stored value the default name gives STREAM. A stored name that is not a
        // PlayerType constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
