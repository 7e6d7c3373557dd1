/*
 * Reads the player type from the default shared preferences, using STREAM when nothing is stored;
 * a stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
 */
package com.brineria.mobilelegendsringtone;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
