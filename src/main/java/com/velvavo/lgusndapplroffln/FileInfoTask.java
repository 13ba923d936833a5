package com.velvavo.lgusndapplroffln;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a remote file by its URL
public class FileInfoTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;

    public FileInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(final String... params) {
        AudioResult result = null;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with a header map takes a URL; no extra headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            result = readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can reach or read: the listener gets null
            e.printStackTrace();
        } finally {
            // Released on every path, so a failed read also frees the retriever.
            release(retriever);
        }
        return result;
    }

    @Override
    protected void onPostExecute(final AudioResult result) {
        // Runs on the main thread; result is null when the tags could not be read.
        listener.onTrackInfo(result);
    }
}
