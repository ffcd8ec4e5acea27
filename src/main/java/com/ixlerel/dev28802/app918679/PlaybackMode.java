package com.ixlerel.dev28802.app918679;

/**
 * How remote tracks are played: streamed from their URL, or downloaded first.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
