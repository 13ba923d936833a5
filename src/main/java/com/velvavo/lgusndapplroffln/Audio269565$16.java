package com.velvavo.lgusndapplroffln;

/**
 * Passes fetched metadata on to the track info view and records HTML bodies for error types -3 and
 * -1.
 */
final class Audio269565$16 implements MetadataFetchTask.ResultListener {
    final Audio269565 this$0;
    final AudioItem val$item;

    Audio269565$16(Audio269565 Audio269565, AudioItem audioItem) {
        this.this$0 = Audio269565;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            // Error type -2 and unknown types are dropped without any record.
            case -2:
            default:
                return;
        }
    }
}
