/*
 * Reads the chosen player type from the default shared preferences under PLAYER_TYPE, falling back
 * to STREAM.
 */
package com.sytaza.maesmadrina;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored in the app's default preferences, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored name that matches no constant makes valueOf throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
