package com.ixlerel.dev28802.app918679;

import android.content.Context;

/**
 * The podcast playback mode, kept in the app's default preferences file (STREAM unless set).
 */
public class PodcastPreferences {

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
