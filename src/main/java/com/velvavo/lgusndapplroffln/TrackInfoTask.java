package com.velvavo.lgusndapplroffln;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// Base of the tasks that fetch a track's info for the info dialog. A screen keeps the running one
// in its trackInfoTask field and cancels it when the dialog goes. The listener the screen gives is
// called on the main thread once the task is done; a cancelled task calls no listener.
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioResult> {

    // The tags of the file the retriever is set to
    protected static AudioResult readTags(final MediaMetadataRetriever retriever) {
        final AudioResult result = new AudioResult(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE));
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so listeners can show every field without null
        // checks.
        return (value != null) ? value : "";
    }

    protected static void release(final MediaMetadataRetriever retriever) {
        // A failing release is logged and swallowed, so cleanup never replaces the task's result
        // with an exception.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
