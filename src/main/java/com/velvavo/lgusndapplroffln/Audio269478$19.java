package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269478$19 implements java.lang.Runnable
{
    Audio269478$19(Audio269478 audio)
    {
        this.this$0 = audio;
    }

    final Audio269478 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
