package com.velvavo.lgusndapplroffln;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of an asset through its file descriptor, which the task closes when done
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    public AssetInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        final AssetFileDescriptor fd = params[0];
        AudioResult result = null;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset, which may sit inside a larger packed
            // file such as the APK.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            result = readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: the listener gets null
            e.printStackTrace();
        } finally {
            // The retriever is released and the descriptor closed on every path, failures
            // included.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final AudioResult result) {
        // The listener gets null when the tags could not be read.
        listener.onTrackInfo(result);
    }
}
