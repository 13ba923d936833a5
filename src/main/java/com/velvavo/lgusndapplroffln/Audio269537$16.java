package com.velvavo.lgusndapplroffln;

/**
 * Forwards metadata results for the captured item back to the activity.
 */
final class Audio269537$16 implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio269537 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio269537$16(final Audio269537 this$0, final AudioItem val$item){
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        this.this$0.showTrackInfo(this.val$item, audioResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -1 and -3 keep the returned HTML; every other error code is ignored.
        switch (n) {
            case -1:
            case -3:
                this.this$0.lastBadHtml = lastBadHtml;
                return;
        }
    }
}
