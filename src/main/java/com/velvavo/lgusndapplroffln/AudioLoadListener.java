package com.velvavo.lgusndapplroffln;

/**
 * Forwards metadata results for one item to Audio269520.
 */
final class AudioLoadListener implements MetadataFetchTask.ResultListener {

    final AudioItem item;
    final Audio269520 audio;

    AudioLoadListener(Audio269520 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        Audio269520.access$3100(audio, item, result);
    }

    @Override
    public final void onError(String messageTemplate, int result) {
        // Only results -1 and -3 keep the message as lastBadHtml. Other error codes are ignored.
        switch (result) {
            case -1: 
            case -3:
                audio.lastBadHtml = messageTemplate;
                break;
            default:
                break;
        }
    }
}
