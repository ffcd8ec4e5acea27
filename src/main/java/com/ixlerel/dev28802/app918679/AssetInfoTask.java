package com.ixlerel.dev28802.app918679;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackTags.from(retriever);
        }
        catch (RuntimeException e) {
            // A file the retriever cannot read counts as one without tags.
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                retriever.release();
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
