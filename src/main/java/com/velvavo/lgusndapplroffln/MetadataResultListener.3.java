package com.velvavo.lgusndapplroffln;

/**
 * Passes the metadata fetch result on to the activity; most errors are dropped without notice.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
    MetadataResultListener(Audio269482 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult metadata)
    {
        activity.showTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -1 and -3 store the message in the activity's lastHtml field; all other
        // codes are ignored.
        switch(errorCode)
        {
        default:
            return;

        case -1: 
        case -3: 
            activity.lastHtml = errorMessage;
            break;
        }
    }

    final Audio269482 activity;
    final AudioItem item;
}
