package com.ixlerel.dev28802.app918679;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public class AppInfo {

    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
