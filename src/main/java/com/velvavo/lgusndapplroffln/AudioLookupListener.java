/*
 * Relays the outcome of a MetadataFetchTask lookup for one AudioItem back to Audio269483: a result
 * goes to onTrackInfoReady together with the item, and an HTTP or bad-HTML error stores its
 * message in lookupError.
 */
package com.velvavo.lgusndapplroffln;

final class AudioLookupListener implements MetadataFetchTask.ResultListener {
    final Audio269483 outer;
    final AudioItem item;

    AudioLookupListener(Audio269483 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult res) {
        outer.onTrackInfoReady(item, res);
    }

    @Override
    public final void onError(String msg, int errType) {
        // only these error codes keep their message
        switch (errType) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_HTML:
                outer.lookupError = msg;
                break;
            default:
                break;
        }
    }
}
