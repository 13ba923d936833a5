package com.velvavo.lgusndapplroffln;

import android.content.Context;

// How the app plays podcast and other remote tracks. The app has no settings screen for it, so remote
// tracks are streamed (a track already in the cache is played from its file by AudioService).
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The result is always STREAM, whatever the context.
     */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
