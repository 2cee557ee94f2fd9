package com.mivorio.dev742675.app874712;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public class PodcastPreferences {

    private static final String PLAYER_TYPE_KEY = "player_type";

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
