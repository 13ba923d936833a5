package com.velvavo.lgusndapplroffln;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service: the screens call it to show banner ads in their ad layout.
// No ad service is part of this build, so it shows no ad and leaves the layout empty.
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Any views already in the layout are removed, so it stays empty; a null layout is left alone.
     */
    public static void attach(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }

    public static void resume() {
    }
}
