package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio269666 outer;

    TrackInfoErrorRunnable(Audio269666 activity) {
        
        outer = activity;
        
    }

    @Override
    public final void run() {
            
        outer.removeDialog(3);
        // The toast needs a context, so the activity is used. It shows for the long duration after
        // dialog 3 is removed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
    }
    
}
