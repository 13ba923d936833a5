package com.velvavo.lgusndapplroffln;

/**
 * Passes metadata results to the parent. Only error codes -3 and -1 are recorded; any other code
 * is ignored.
 */
final class ItemLoadListener implements MetadataFetchTask.ResultListener {
    
    final Audio269511 parent;
    final AudioItem item;
    
    ItemLoadListener(final Audio269511 parent_, final AudioItem item_) {
        this.parent = parent_;
        this.item = item_;
    }
    
    @Override
    public final void onResult(AudioResult track) {
        Audio269511.showTrackInfo(parent, item, track);
    }

    @Override
    public final void onError(String item_id, int error) {
        switch (error) {
        case -3:
        case -1:
            // The item id, not an HTML message, is stored in lastErrorHtml.
            parent.lastErrorHtml = item_id;
            break;
        default:
            break;
        }
    }

}
