/*
 * Reads artist, album and year tags off the main thread: doInBackground hands the URL in params[0]
 * to TrackTags.read, and onPostExecute passes the result, which may be null, to the listener.
 */
package com.ixlerel.dev28802.app918679;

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
    protected TrackTags doInBackground(final String... params) {
        return TrackTags.read(retriever -> retriever.setDataSource(params[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTrackTags(tags);
    }
}
