/*
 * Reads the stored player type from the app's private preferences file. It falls back to STREAM
 * whenever the stored name matches no constant, so callers always get a usable value.
 */
package com.miletia.burpsounds;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the "com.miletia.burpsounds.PodcastPreferences" preferences.
 */
final class PodcastPreferences {

    private static final String PREFS_NAME = "com.miletia.burpsounds.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type (a PodcastPlayerType name under PLAYER_TYPE), or STREAM when none or
     * an unknown name is stored.
     */
    static PodcastPlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = preferences.getString(PLAYER_TYPE, PodcastPlayerType.STREAM.name());

        // Matching names one by one, unlike PodcastPlayerType.valueOf, cannot throw on an unknown
        // or outdated stored name; such a name falls through to STREAM below.
        for (PodcastPlayerType type : PodcastPlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        return PodcastPlayerType.STREAM;
    }
}
