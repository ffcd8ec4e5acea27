package com.ixlerel.dev28802.app918679;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotification(this);
        String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
        String result = "SAVED";
        try {
            write(this, fileName, AudioCacheService.getCacheMap(fileName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent out = new Intent("com.ixlerel.dev28802.app918679.AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.ixlerel.dev28802.app918679.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    /**
     * The cache service starts its workers as foreground services, so each shows a notification
     * while it works.
     */
    static void showNotification(Service service) {
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        if (map == null) {
            throw new IOException("No cache map for " + fileName);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE))) {
            synchronized (map) {
                out.writeObject(map);
            }
        }
    }
}
