package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Failure path: closes the loading dialog and shows a long toast.
 */
final class Audio269565$19 implements Runnable {
    final Audio269565 this$0;

    Audio269565$19(Audio269565 Audio269565) {
        this.this$0 = Audio269565;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
