package com.telsara.music.ladyzamar;

import android.content.Context;

/**
 * The user's player preferences.
 */
public final class PodcastPreferences {

    /** The player type the user chose, STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.telsara.music.ladyzamar.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the saved name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
