/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269514$19 implements Runnable {
    final Audio269514 activity;
    
    Audio269514$19(final Audio269514 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Unlike the other handlers, this leaves the task reference untouched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
