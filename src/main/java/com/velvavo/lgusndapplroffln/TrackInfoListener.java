package com.velvavo.lgusndapplroffln;

// Hears the tags an AssetInfoTask or FileInfoTask read; null when the file can't be read
public interface TrackInfoListener {
    /**
     * Tags that readTags finds missing arrive as empty strings, not null.
     */
    void onTrackInfo(AudioResult info);
}
