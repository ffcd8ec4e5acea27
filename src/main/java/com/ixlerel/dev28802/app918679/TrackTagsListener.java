package com.ixlerel.dev28802.app918679;

/**
 * Receives the tags of a track on the main thread; null when the track has none.
 */
interface TrackTagsListener {
    void onTrackTags(TrackTags tags);
}
