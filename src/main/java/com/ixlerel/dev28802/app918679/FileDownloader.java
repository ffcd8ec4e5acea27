/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the
 * request extras, and downloadFile resolves the target file, holds a Wi-Fi lock and passes the
 * work to DownloadEngine with a ProgressListener. CANCEL intents are handled in onStartCommand on
 * the main thread before IntentService queues them, so they can stop a download that is already
 * running. That thread and the worker share fromUri, timestamp, the cancel flags and
 * progressListener. broadcastManager is set in onCreate and must exist before any broadcast is
 * sent.
 */
package com.ixlerel.dev28802.app918679;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles file downloads.
 */
public class FileDownloader extends IntentService {

    /**
     * Holds the listener of the running download, so onStartCommand and onDestroy on the main
     * thread can set its cancelled flag from outside the worker thread.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;
    /** Set before cancelled when onStartCommand broadcasts CANCELLED, so onHandleIntent does not send it again. */
    private volatile boolean cancelReported;
    /**
     * Holds the URI and timestamp of the request being handled, so onStartCommand can check
     * whether a CANCEL intent targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service mid-download, for example through stopSelf after a cancel, also
        // flags the listener so the engine is told to cancel on its next progress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; queued here too, it has nothing to download.
        if ("com.ixlerel.dev28802.app918679.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // These are stored in the shared fields before validation, so a CANCEL can match this
        // request as soon as the worker starts on it.
        fromUri = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev28802.app918679.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev28802.app918679.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null here, so receivers can get an ERROR with a null FROM_URI.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the file result, so a download cancelled midway reports only cancellation
        // even though a File is returned. A CANCEL intent has reported it already; a cancel by
        // onDestroy is reported here.
        if (cancelled) {
            if (!cancelReported) {
                sendCancelled(fromUri, intent);
            }
            return;
        }

        // A null result means an IOException, which downloadFile has already reported as ERROR.
        if (file != null) {
            sendDownloaded(fromUri, file, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev28802.app918679.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev28802.app918679.extra.TIMESTAMP", 0);
                // If the timestamp is specified in both the current intent and local intent then make a
                // check in order to avoid cancelling a newer intent.
                boolean timestampEquals = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampEquals)) {
                    // cancelReported is set before cancelled, so a worker that sees cancelled also
                    // sees that CANCELLED was already broadcast.
                    cancelReported = true;
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the running request, not the one in the cancel intent,
                    // but copies the cancel intent's extras.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, including CANCEL, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(final String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        // For a directory target the file name is guessed from the URL, so the DOWNLOADING and
        // DOWNLOADED broadcasts carry the resolved path instead of TO_PATH.
        if (file.isDirectory()) {
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            file = new File(file, fileName);
        }

        // An existing file is returned without downloading, so onHandleIntent still broadcasts
        // DOWNLOADED for it.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "App-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock
                // regardless of how many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that can't be acquired is only logged, and the download continues
                    // without it.
                    e.printStackTrace();
                }
            }

            Intent toIntent = new Intent();
            toIntent.setAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.DOWNLOADING");
            toIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                toIntent.putExtras(intent.getExtras());
            }
            toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", fromUri);
            toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(toIntent);

            // The copy gives the listener its own intent, whose extras go into each PROGRESS
            // broadcast.
            progressListener = new ProgressListener(fromUri, new Intent(intent));

            DownloadEngine.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);


            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    /**
     * Like the other send methods, this copies the request extras, such as TIMESTAMP, and then
     * sets FROM_URI, so receivers can match the broadcast to their request.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        Intent toIntent = new Intent();
        toIntent.setAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.CANCELLED");
        toIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            toIntent.putExtras(intent.getExtras());
        }
        toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(toIntent);
    }

    private void sendDownloaded(String fromUri, File file, Intent intent) {
        Intent toIntent = new Intent();
        toIntent.setAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.DOWNLOADED");
        toIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            toIntent.putExtras(intent.getExtras());
        }
        toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", fromUri);
        toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH", file.getAbsolutePath());
        broadcastManager.sendBroadcast(toIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent toIntent = new Intent();
        toIntent.setAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.ERROR");
        toIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            toIntent.putExtras(intent.getExtras());
        }
        toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", fromUri);
        toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(toIntent);
    }

    /**
     * Connects DownloadEngine callbacks to PROGRESS broadcasts, and returns the cancel flag to the
     * engine on every progress call.
     */
    final class ProgressListener implements DownloadEngine.DownloadListener {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                this.sendProgress(fromUri, downloadedBytes, totalBytes, intent);
            }
            return cancelled;
        }

        private void sendProgress(String fromUri, long downloadedBytes, long totalBytes, Intent intent) {
            Intent toIntent = new Intent();
            toIntent.setAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.PROGRESS");
            toIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                toIntent.putExtras(intent.getExtras());
            }
            toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", fromUri);
            toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.PROGRESS_BYTES", downloadedBytes);
            toIntent.putExtra("com.ixlerel.dev28802.app918679.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(toIntent);
        }
    }
}
