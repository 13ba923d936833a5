package com.velvavo.lgusndapplroffln;

// How the app caches remote tracks. The app has no settings screen for the cache, so these are fixed.
public final class CacheSettings {

    /**
     * Holds only static answers, so it is never instantiated.
     */
    private CacheSettings() {
    }

    // Downloaded files are kept; an entry marked downloaded counts only while its file is on disk
    public static boolean isCacheEnabled() {
        return true;
    }

    // Items left queued in the cache index are downloaded when a screen checks its playlist
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
