package com.velvavo.lgusndapplroffln;

/**
 * Forwards a metadata lookup result for one item to its Audio269484 owner.
 */
final class AudioItemLoadCallback implements MetadataFetchTask.ResultListener
{
    private final Audio269484 owner;
    private final AudioItem item;
    
    AudioItemLoadCallback(
            Audio269484 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(
            AudioResult result)
    {
        Audio269484.showTrackInfo(
                this.owner,
                this.item,
                result);
    }
    
    @Override
    public final void onError(
            String description,
            int error)
    {
        // Only error codes -3 and -1 keep the description in lastBadHtml; all other codes are
        // dropped without any action.
        switch (error)
        {
            case -3:
            case -1:
                this.owner.lastBadHtml = description;
                break;
            default:
                break;
        }
    }
}
