package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269537$19 implements Runnable {
    final /* synthetic */ Audio269537 this$0;
    
    Audio269537$19(final Audio269537 this$0){
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Hides dialog 3 before showing the toast so it does not stay on screen after the failure.
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
