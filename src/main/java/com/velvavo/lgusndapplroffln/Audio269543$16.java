package com.velvavo.lgusndapplroffln;

/**
 * Result callback for fetching the text of one audio item; it hands the result to the activity.
 */
final class Audio269543$16 implements MetadataFetchTask.ResultListener {
    final Audio269543 activity;
    final AudioItem audioItem;

    Audio269543$16(Audio269543 audio, AudioItem audioItem) {
        activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioText) {
        activity.showTrackInfo(audioItem, audioText);
    }

    @Override
    public final void onError(String audioTextPage, int result) {
        switch (result) {
            // For results -3 and -1 the page is kept in lastBadHtml; every other result is
            // ignored.
            case -3:
            case -1:
                activity.lastBadHtml = audioTextPage;
                return;
            default:
                return;
        }
    }
}
