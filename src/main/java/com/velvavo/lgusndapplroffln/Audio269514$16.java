package com.velvavo.lgusndapplroffln;

final class Audio269514$16 implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio269514 this$0;
    final /* synthetic */ AudioItem val$audioItem;
    
    Audio269514$16(final Audio269514 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        this.this$0.showTrackInfo(this.val$audioItem, audioResult);
    }
    
    @Override
    public final void onError(final String content, final int n) {
        // Only codes -3 and -1 keep the returned content as lastBadHtml; other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = content;
                break;
            }
        }
    }
}
