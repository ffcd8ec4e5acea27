/*
 * Copies a track into the shared folder for its sound type, registers it in the media store and
 * makes it that type's default. onCreate binds AudioCacheService, and the connection callback
 * opens a latch. onHandleIntent runs on the worker thread, and getCachedPath waits on that latch
 * for up to 5 s. copyTrack takes an asset first, then a cached file, then the network. Any
 * IOException or RuntimeException becomes an ERROR local broadcast instead of RINGTONE_SET.
 * onDestroy unbinds only if the bind succeeded.
 */
package com.ixlerel.dev28802.app918679;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Set by the connection callback on the main thread and read on the worker thread;
     * getCachedPath copies it into a local so its null check and its calls see one value.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Opened once, by the first connection; it is never reset, so later intents never wait again.
     */
    private final CountDownLatch cacheServiceConnected = new CountDownLatch(1);

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            if (iBinder instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            }
            // Counted down even when the binder is not a ServiceBinder, so the worker does not sit
            // out the full timeout.
            cacheServiceConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The latch stays open, so later lookups see null at once and fall back to the asset
            // or the network.
            audioCacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When the bind fails, getCachedPath skips both the wait and the cache, and onDestroy
        // skips unbinding.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item throws NullPointerException at item.uri; the catch below turns it into an
        // ERROR broadcast.
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev28802.app918679.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev28802.app918679.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.ixlerel.dev28802.app918679.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(Environment.getExternalStoragePublicDirectory(getSoundDirectory(type)), name);
            file.getParentFile().mkdirs();
            // The copy finishes before the media store row is written, so the row never names a
            // half-written file.
            String mimeType = copyTrack(item, folder, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // For a type other than the three known ones, all three flags are false, while the
            // file still goes to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri = null;
            try {
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            catch (IllegalArgumentException e) {
                // A scoped media store refuses rows that name their file path.
            }
            if (soundUri == null) {
                soundUri = Uri.fromFile(file);
            }
            // A SecurityException from here is a RuntimeException, so it also ends in the ERROR
            // broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcast(new Intent("com.ixlerel.dev28802.app918679.SetRingtoneService.RINGTONE_SET"));
        }
        catch (IOException | RuntimeException e) {
            Intent errorIntent = new Intent("com.ixlerel.dev28802.app918679.SetRingtoneService.ERROR");
            // String.valueOf turns a null message into "null", so the extra is never null.
            errorIntent.putExtra("com.ixlerel.dev28802.app918679.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast(errorIntent);
        }
    }

    /**
     * Any type other than notification or alarm, unknown values included, maps to Ringtones.
     */
    private static String getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            case RingtoneManager.TYPE_ALARM: {
                return Environment.DIRECTORY_ALARMS;
            }
            default: {
                return Environment.DIRECTORY_RINGTONES;
            }
        }
    }

    /**
     * Copies the asset, the cached file or the remote file into the given file and returns its
     * MIME type: the server's for a remote file, else the one its extension names.
     */
    private String copyTrack(AudioItem item, String folder, File file) throws IOException {
        // Taken from the extension: "x.mp3" gives "audio/mpeg". A URI with no extension gives an
        // empty extension and a null type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.uri).toLowerCase());
        // Can block for up to 5 s while the cache binding connects.
        String cachedPath = getCachedPath(item);
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        }
        else if (cachedPath != null) {
            in = new FileInputStream(cachedPath);
        }
        else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int responseCode = connection.getResponseCode();
            // A 404, for instance, fails with "HTTP 404 for <uri>". Disconnecting here is needed
            // because the finally below is not yet entered.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + responseCode + " for " + item.uri);
            }
            // The server's type is kept only when it starts with "audio/", e.g. "audio/mpeg";
            // "text/html" keeps the extension-based type.
            if (connection.getContentType() != null && connection.getContentType().startsWith("audio/")) {
                mimeType = connection.getContentType();
            }
            in = connection.getInputStream();
        }
        // Nested so that the input stream and connection are released even when the output file
        // cannot be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return mimeType;
    }

    /**
     * Only a downloadable track can be cached; the cache service is asked once it is connected.
     */
    private String getCachedPath(AudioItem item) throws IOException {
        if (item.isDownloadable() && cacheServiceBound) {
            try {
                // The timeout result is ignored; after 5 s the lookup goes on with whatever the
                // field holds, and a null means no cached copy.
                cacheServiceConnected.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // An interrupt ends the copy as an IOException, which becomes an ERROR broadcast.
                throw new IOException(e);
            }
            AudioCacheService cacheService = audioCacheService;
            if (cacheService != null && cacheService.isCached(item.uri)) {
                String path = cacheService.getFilePath(item.uri);
                // A record whose file is gone from disk counts as not cached, and the track is
                // fetched again.
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    private void broadcast(Intent intent) {
        // The local broadcast manager matches a receiver only if its filter lists every category
        // of the intent, so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
