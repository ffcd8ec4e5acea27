package com.ixlerel.dev28802.app918679;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one read from the file, else a new one) and saves that
 * file. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showNotification(this);
        String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent out = new Intent("com.ixlerel.dev28802.app918679.AudioCacheUpdater.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
