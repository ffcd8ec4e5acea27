package com.ixlerel.dev28802.app918679;

/**
 * What a Shoutcast server's status page tells about a live stream.
 */
final class StreamStats {
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no stats"; callers compare it by reference.
     */
    static StreamStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
