/*
 * Each request runs on the intent service's worker thread: read() turns the named private file's
 * serialized contents into a cache map, and AudioCacheService.putCacheMap registers that map under
 * the file name before the outcome is broadcast locally.
 */
package com.ixlerel.dev28802.app918679;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private file FILENAME into a cache map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent out = new Intent("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets the receiver tell which file and which merge
        // flag the answer belongs to.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            // When the file holds some other object, the cast throws ClassCastException, a
            // RuntimeException that onHandleIntent reports as ERROR.
            return (AudioCacheMap) in.readObject();
        }
    }
}
