/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, with the
 * activity as context.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269537$19 implements Runnable {
    final Audio269537 activity;
    
    Audio269537$19(final Audio269537 activity){
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
