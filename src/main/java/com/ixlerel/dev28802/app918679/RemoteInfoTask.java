package com.ixlerel.dev28802.app918679;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL.
 */
final class RemoteInfoTask extends InfoTask<String, TrackTags> {
    private final TrackTagsListener listener;

    RemoteInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackTags.from(retriever);
        }
        catch (RuntimeException e) {
            // A file that cannot be reached or read counts as one without tags.
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTrackTags(tags);
    }
}
