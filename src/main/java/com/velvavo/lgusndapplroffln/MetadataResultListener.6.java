package com.velvavo.lgusndapplroffln;

/**
 * Receives the result of a metadata lookup for a track.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {

    final Audio269662 owner;
    final AudioItem item;

    MetadataResultListener(Audio269662 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult metadata) {
        owner.onMetadataLoaded(item, metadata);
    }

    /**
     * Only codes -3 and -1 record the message on the owner; every other code is dropped silently.
     */
    @Override
    public final void onError(String errMessage, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastErrorMessage = errMessage;
                break;
            default:
                // ignore
        }
    }
}
