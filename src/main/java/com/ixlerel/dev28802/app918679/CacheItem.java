package com.ixlerel.dev28802.app918679;

import java.io.Serializable;

/**
 * The cache record of one URL: its file name in the cache folder, whether that file is a finished
 * download, its download or playback state, its size and the saved playback position.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String cacheFile = "";
    public boolean isCached;
    public CacheState state = CacheState.NONE;
    public int size;
    public int playbackPosition;

    public static CacheItem empty() {
        return EMPTY;
    }
}
