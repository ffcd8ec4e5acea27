package com.ixlerel.dev28802.app918679;

import android.media.MediaMetadataRetriever;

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
}
