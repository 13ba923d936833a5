package com.velvavo.lgusndapplroffln;

import android.content.Context;

// The app's name for the "Listening to" text that the screens share when no track is playing
public final class AppInfo {

    private AppInfo() {
    }

    // The resource that names the app (its label); screens keep it and pass it to getAppName
    public static int getLabelResource(final Context context) {
        // labelRes is 0 when the manifest label is not a resource, and getString(0) then throws.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(final Context context, final int nameId) {
        return context.getString(nameId);
    }
}
