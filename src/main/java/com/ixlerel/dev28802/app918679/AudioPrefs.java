package com.ixlerel.dev28802.app918679;

import android.os.Environment;

/**
 * The audio cache settings. The cache is on and downloads are started only when asked for.
 */
public class AudioPrefs {

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
