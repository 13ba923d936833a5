package com.velvavo.lgusndapplroffln;

final class AudioLoadCallback implements MetadataFetchTask.ResultListener {
    
    final Audio269666 outer;
    
    final AudioItem item;

    AudioLoadCallback(Audio269666 activity, AudioItem audioItem) {
        
        outer = activity;
        item = audioItem;
        
    }

    @Override
    public final void onResult(AudioResult result) {
        
        // A successful result is passed straight to the activity's track info display.
        Audio269666.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String response, int responseCode) {
       
        // for these codes the raw response is kept
        switch(responseCode) {
            
            // Only codes -3 and -1 keep the raw response; all other failures are ignored.
            case -3:
            case -1: {
                
                outer.lastBadHtml = response;
            }
            
        }
        
    }

}
