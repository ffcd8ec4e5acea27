/*
 * Works as a pair of steps: doInBackground points the retriever that TrackTags.read supplies at
 * the first descriptor passed in, and onPostExecute hands the resulting tags to the listener given
 * at construction.
 */
package com.ixlerel.dev28802.app918679;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, which is closed afterwards.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackTags> {
    private final TrackTagsListener listener;

    AssetInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        try {
            // Offset and length are passed along with the descriptor because an asset is a byte
            // range inside a larger file.
            return TrackTags.read(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }
        finally {
            // A failure to close is only logged, so tags already read are still returned.
            try {
                afd.close();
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
