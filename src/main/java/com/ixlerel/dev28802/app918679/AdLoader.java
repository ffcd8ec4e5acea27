package com.ixlerel.dev28802.app918679;

/**
 * Something that reports the cache status of its items.
 */
public interface AdLoader {

    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
