package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269514$19 implements Runnable {
    final /* synthetic */ Audio269514 this$0;
    
    Audio269514$19(final Audio269514 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
