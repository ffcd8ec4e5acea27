package com.ixlerel.dev28802.app918679;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tags of a track; a missing tag is null.
 */
final class TrackTags {
    public final String artist;
    public final String album;
    public final String year;

    TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags of the source set on retriever, or null when it has none of them.
     */
    static TrackTags from(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if ((artist == null) && (album == null) && (year == null)) {
            return null;
        }
        return new TrackTags(artist, album, year);
    }

    /**
     * Sets a track on a retriever.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * The tags of the track the source sets, or null when it has none or cannot be read.
     */
    static TrackTags read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return from(retriever);
        }
        catch (IOException | RuntimeException e) {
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
}
